/*
 * Manages a document tree picked by the user that holds landscape folders: a DirType.YOWINDOW
 * folder containing DirType.MY and DirType.IMPORTED subfolders. initializeWithUri stores the tree
 * URI in GeneralOptions and resolves the folders. initDirs finds or creates them and caches them
 * in dirs only when all of them are available. getDirectory and containsUri read only that cache,
 * so they return null or false until some initDirs call has succeeded.
 */
package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import kotlin.NoWhenBranchMatchedException;
import kotlin.text.StringsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.core.DebugLog;
import app.core.SystemContext;
import util.AppPermissions;
import util.DocumentFiles;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.util.SystemUtils;
import yo.host.options.GeneralOptions;

public final class LandscapeStorage {
 private final Context context;
 private boolean initialized;
 private StorageDirs dirs;

 public LandscapeStorage() {
  this.context = SystemContext.companion.getInstance().getContext();
 }

 /**
  * Reads from the cache without touching storage, and returns null when dirs has never been set.
  */
 private final androidx.documentfile.provider.DocumentFile getDirectory(DirType type) {
  StorageDirs storageDirs = dirs;
  if (storageDirs != null) {
   switch (DirTypeSwitchMap.$SwitchMap$yo$host$ui$landscape$LandscapeStorage$DirType[type.ordinal()]) {
    case 1: {
     return storageDirs.getMyDir();
    }
    case 2: {
     return storageDirs.getImportedDir();
    }
    case 3: {
     return storageDirs.getYoWindowDir();
    }
    default: {
     throw new NoWhenBranchMatchedException();
    }
   }
  } else {
   return null;
  }
 }

 /**
 * Initializes storage and returns all storage dir
 * @return instance or null if there is any error
 */
 private final StorageDirs initDirs() {
  // Folders found so far are collected here and published to dirs only after all three are
  // present.
  StorageDirs storageDirs = new StorageDirs();
  Uri uri = GeneralOptions.getUriOption("storageYoWindowFolder");
  if (uri == null) return null;
  if (!initialized) {
   // initialized only keeps this log line from repeating after the first successful init.
   DebugLog.logFormattedTagged("LandscapeStorage", "initDirs: %s", uri.toString());
  }
  androidx.documentfile.provider.DocumentFile rootDir = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, uri);
  if (rootDir == null) {
   DebugLog.logSevere("Problem opening root dir document file");
   return null;
  }
  String name = rootDir.getName();
  String dirName = DirType.YOWINDOW.dirName;
  // When the picked folder itself has the DirType.YOWINDOW name it is used as is, instead of
  // nesting another folder of that name inside it.
  if (Intrinsics.areEqual(name, dirName)) {
   storageDirs.setYoWindowDir(rootDir);
   DebugLog.logTagged("LandscapeStorage", "initDirs: using root dir as YoWindow folder");
  } else {
   storageDirs.setYoWindowDir(DocumentFiles.findFileOrCreate(rootDir, DirType.YOWINDOW.dirName));
   if (storageDirs.getYoWindowDir() == null) {
    DebugLog.logSevere("YoWindow dir was NOT created");
    return null;
   }
  }
  storageDirs.setMyDir(DocumentFiles.findFileOrCreate(storageDirs.getYoWindowDir(), DirType.MY.dirName));
  storageDirs.setImportedDir(DocumentFiles.findFileOrCreate(storageDirs.getYoWindowDir(), DirType.IMPORTED.dirName));
  // Succeeds only when both subfolders exist. On success the result is cached and initialized is
  // set.
  if (!(storageDirs.getMyDir() == null || storageDirs.getImportedDir() == null)) {
   initialized = true;
   dirs = storageDirs;
   return storageDirs;
  }
  // On failure, whichever subfolder URIs were obtained (or "null") are attached to a non-fatal
  // Crashlytics report, and nothing is cached.
  Crashlytics.Companion crashlytics = Crashlytics.Companion;
  androidx.documentfile.provider.DocumentFile myDir = storageDirs.getMyDir();
  crashlytics.setString("my_dir", String.valueOf(myDir != null ? myDir.getUri() : null));
  androidx.documentfile.provider.DocumentFile importedDir = storageDirs.getImportedDir();
  crashlytics.setString("imported_dir", String.valueOf(importedDir != null ? importedDir.getUri() : null));
  crashlytics.recordException(new IllegalStateException("Failed to find or create a landscape dir"));
  return null;
 }

 public final boolean containsUri(String uri, DirType type) {
  Intrinsics.checkNotNullParameter(uri, "uri");
  Intrinsics.checkNotNullParameter(type, "type");
  androidx.documentfile.provider.DocumentFile dir = getDirectory(type);
  // A case-sensitive prefix match on URI strings: any document URI whose text begins with the
  // folder's tree URI counts as inside it.
  return dir != null && StringsKt.startsWith(uri, dir.getUri().toString(), false);
 }

 public final androidx.documentfile.provider.DocumentFile ensureDirectory(DirType dirType) {
  Intrinsics.checkNotNullParameter(dirType, "dirType");
  // Runs initDirs on every call, so the folder tree is resolved again each time instead of relying
  // on an earlier result.
  StorageDirs dirs = initDirs();
  if (dirs == null) return null;
  return getDirectory(dirType);
 }

 @SuppressLint({"NewApi"})
 public final void initializeWithUri(Uri uri) {
  Intrinsics.checkNotNullParameter(uri, "uri");
  SystemUtils.processQueue();
  // Permission on the picked URI is taken before the tree is opened and its URI is saved.
  AppPermissions.takeUriPermission(context, uri);
  androidx.documentfile.provider.DocumentFile rootDir = androidx.documentfile.provider.DocumentFile.fromTreeUri(context, uri);
  if (rootDir != null) {
   // When the tree cannot be opened, nothing is written and initDirs below works with whatever URI
   // was already stored.
   GeneralOptions.putStringOption("storageYoWindowFolder", rootDir.getUri().toString());
  }
  StorageDirs dirs = initDirs();
  if (dirs == null) {
   DebugLog.logSevereTagged("LandscapeStorage", "initializeWithUri: can not access storage dir");
   // Clears the saved folder when initialization fails, so isStorageAvailable later reports no
   // storage.
   GeneralOptions.putStringOption("storageYoWindowFolder", null);
  }
 }

 public final boolean isStorageAvailable() {
  // Storage counts as available only when DebugLog.strictMode is on, a folder URI is saved and
  // write permission on it is held.
  if (!DebugLog.strictMode) return false;
  Uri uri = GeneralOptions.getUriOption("storageYoWindowFolder");
  return uri != null && AppPermissions.hasWriteUriPermission(context, uri);
 }

 public enum DirType {
  YOWINDOW("YoWindow"),
  MY("my"),
  IMPORTED("imported");

  public final String dirName;

  DirType(String dirName) {
   this.dirName = dirName;
  }
 }

 public static final class Companion {
  private Companion() {
  }

  /**
   * Matches the folder name exactly, e.g. "imported" gives IMPORTED; any other text throws
   * IllegalArgumentException.
   */
  public final DirType fromValue(String value) {
   Intrinsics.checkNotNullParameter(value, "value");
   for (DirType dt : DirType.values()) {
    if (Intrinsics.areEqual(dt.dirName, value)) {
     return dt;
    }
   }
   throw new IllegalArgumentException("Unknown value " + value);
  }

  public Companion(DefaultConstructorMarker marker) {
   this();
  }
 }

 /**
  * Mutable holder filled step by step by initDirs; any of its folders may be null until initDirs
  * finishes.
  */
 private static final class StorageDirs {
  private androidx.documentfile.provider.DocumentFile yoWindowDir;
  private androidx.documentfile.provider.DocumentFile myDir;
  private androidx.documentfile.provider.DocumentFile importedDir;
  public StorageDirs() {
  }

  public final androidx.documentfile.provider.DocumentFile getImportedDir() {
   return this.importedDir;
  }

  public final androidx.documentfile.provider.DocumentFile getMyDir() {
   return this.myDir;
  }

  public final androidx.documentfile.provider.DocumentFile getYoWindowDir() {
   return this.yoWindowDir;
  }

  public final void setImportedDir(androidx.documentfile.provider.DocumentFile importedDir) {
   this.importedDir = importedDir;
  }

  public final void setMyDir(androidx.documentfile.provider.DocumentFile myDir) {
   this.myDir = myDir;
  }

  public final void setYoWindowDir(androidx.documentfile.provider.DocumentFile yoWindowDir) {
   this.yoWindowDir = yoWindowDir;
  }
 }

 public static final Companion Companion = new Companion(null);
}
