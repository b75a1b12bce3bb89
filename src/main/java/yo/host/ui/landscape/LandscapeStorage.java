package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import kotlin.NoWhenBranchMatchedException;
import kotlin.f0.n;
import kotlin.z.d.j_2;
import kotlin.z.d.q;

import app.core.DebugLog;
import app.core.SystemContext;
import util.AppPermissions;
import util.DocumentFiles;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.util.SystemUtils;
import yo.host.options.GeneralOptions;

/**
 * Resolves the user-picked storage root into the YoWindow, my and imported folders.
 */
public final class LandscapeStorage {
 private final Context context;
 private boolean initialized;
 private StorageDirs dirs;

 public LandscapeStorage() {
  this.context = SystemContext.Companion.getInstance().getContext();
 }

 /**
  * Returns null until initDirs has succeeded once, since dirs is only set on full success.
  */
 private final b.j.a.a getDirectory(DirType type) {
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
  StorageDirs storageDirs = new StorageDirs();
  Uri uri = GeneralOptions.getUriOption("storageYoWindowFolder");
  if (uri == null) return null;
  // Logs the root only on the first attempt to avoid repeating it each call.
  if (!initialized) {
   DebugLog.logFormattedTagged("LandscapeStorage", "initDirs: %s", uri.toString());
  }
  b.j.a.a rootDir = b.j.a.a.g(context, uri);
  if (rootDir == null) {
   DebugLog.logSevere("Problem opening root dir document file");
   return null;
  }
  String name = rootDir.h();
  String dirName = DirType.YOWINDOW.dirName;
  // When the user picked the YoWindow folder itself, it is used directly instead of nesting
  // another inside it.
  if (q.b(name, dirName)) {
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
  // Both subfolders must exist; a partial result is reported to Crashlytics and null is returned,
  // leaving earlier dirs untouched.
  if (!(storageDirs.getMyDir() == null || storageDirs.getImportedDir() == null)) {
   initialized = true;
   dirs = storageDirs;
   return storageDirs;
  }
  Crashlytics.Companion crashlytics = Crashlytics.Companion;
  b.j.a.a myDir = storageDirs.getMyDir();
  crashlytics.setString("my_dir", String.valueOf(myDir != null ? myDir.j() : null));
  b.j.a.a importedDir = storageDirs.getImportedDir();
  crashlytics.setString("imported_dir", String.valueOf(importedDir != null ? importedDir.j() : null));
  crashlytics.recordException(new IllegalStateException("Failed to find or create a landscape dir"));
  return null;
 }

 public final boolean containsUri(String uri, DirType type) {
  q.f(uri, "uri");
  q.f(type, "type");
  b.j.a.a dir = getDirectory(type);
  // Prefix match against the folder's uri string, case sensitive.
  return dir != null && n.C(uri, dir.j().toString(), false, 2, null);
 }

 public final b.j.a.a ensureDirectory(DirType dirType) {
  q.f(dirType, "dirType");
  // Re-runs initialization every call so a revoked or removed folder is noticed.
  StorageDirs dirs = initDirs();
  if (dirs == null) return null;
  return getDirectory(dirType);
 }

 @SuppressLint({"NewApi"})
 public final void initializeWithUri(Uri uri) {
  q.f(uri, "uri");
  SystemUtils.processQueue();
  // Permission is taken before the uri is stored so later sessions can reopen it.
  AppPermissions.takeUriPermission(context, uri);
  b.j.a.a rootDir = b.j.a.a.g(context, uri);
  if (rootDir != null) {
   GeneralOptions.putStringOption("storageYoWindowFolder", rootDir.j().toString());
  }
  StorageDirs dirs = initDirs();
  if (dirs == null) {
   DebugLog.logSevereTagged("LandscapeStorage", "initializeWithUri: can not access storage dir");
   // On failure the stored uri is cleared so the storage is not treated as configured.
   GeneralOptions.putStringOption("storageYoWindowFolder", null);
  }
 }

 public final boolean isStorageAvailable() {
  // Reports unavailable whenever strict mode is off, regardless of permissions.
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
   * Matches folder names exactly; unknown names throw IllegalArgumentException.
   */
  public final DirType fromValue(String value) {
   q.f(value, "value");
   for (DirType dt : DirType.values()) {
    if (q.b(dt.dirName, value)) {
     return dt;
    }
   }
   throw new IllegalArgumentException("Unknown value " + value);
  }

  public Companion(j_2 marker) {
   this();
  }
 }

 private static final class StorageDirs {
  private b.j.a.a yoWindowDir;
  private b.j.a.a myDir;
  private b.j.a.a importedDir;
  public StorageDirs() {
  }

  public final b.j.a.a getImportedDir() {
   return this.importedDir;
  }

  public final b.j.a.a getMyDir() {
   return this.myDir;
  }

  public final b.j.a.a getYoWindowDir() {
   return this.yoWindowDir;
  }

  public final void setImportedDir(b.j.a.a importedDir) {
   this.importedDir = importedDir;
  }

  public final void setMyDir(b.j.a.a myDir) {
   this.myDir = myDir;
  }

  public final void setYoWindowDir(b.j.a.a yoWindowDir) {
   this.yoWindowDir = yoWindowDir;
  }
 }

 public static final Companion Companion = new Companion(null);
}
