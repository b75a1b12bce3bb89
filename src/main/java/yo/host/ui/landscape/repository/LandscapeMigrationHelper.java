package yo.host.ui.landscape.repository;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import rs.lib.mp.Crashlytics;
import yo.host.startup.HostModel;
import yo.valdero.core.PhotoLandscapeHelper;

public final class LandscapeMigrationHelper {
   public static final LandscapeMigrationHelper.Companion companion;
   private String sourceFolder;
   private String targetFolder;
   /**
    * Cleared at the start of migrate and replaced as a whole only when its loop completes, so the
    * early returns leave it empty.
    */
   private Map<String, String> migratedPaths;


   static {
      LandscapeMigrationHelper.Companion instance = new LandscapeMigrationHelper.Companion();
      companion = instance;
   }

   public LandscapeMigrationHelper() {
      this.migratedPaths = new HashMap<>();
      this.targetFolder = "YoWindowWeather";
      this.sourceFolder = "YoWindow";
      boolean swapFolders;
      if(HostModel.Companion.isFreeEdition()) {
         swapFolders = true;
      } else {
         swapFolders = false;
      }

      // this build migrates in the opposite direction
      if(swapFolders) {
         this.targetFolder = "YoWindow";
         this.sourceFolder = "YoWindowWeather";
      }

   }

   /**
    * Appends the folder and a "landscape" subfolder to the external storage root with the platform
    * separator, e.g. folder A gives <root>/A/landscape.
    */
   private final String buildLandscapePath(String folder) {
      String storagePath = Environment.getExternalStorageDirectory().toString();
      String separator = File.separator;
      return storagePath + separator + folder + separator + "landscape";
   }

   public final Map<String, String> getMigratedPaths() {
      return this.migratedPaths;
   }

   /**
    * Returns false when the directory is missing, cannot be listed (null) or holds no name ending
    * in "yla"; returns true when at least one such name exists.
    */
   public final boolean hasLegacyLandscapes() {
      File sourceDir = new File(this.buildLandscapePath(this.sourceFolder));
      if(!sourceDir.exists()) {
         return false;
      } else {
         String[] names = sourceDir.list(LandscapeFileFilter.INSTANCE);
         boolean empty;
         if(names != null) {
            if(names.length == 0) {
               empty = true;
            } else {
               empty = false;
            }

            if(!empty) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Returns true when there is nothing to move (no source folder or no matching files), and false
    * when listing fails or any rename fails; otherwise true. Files are moved one at a time, and a
    * failed move does not stop the loop.
    */
   public final boolean migrate(Context context) {
      DebugLog.logTagged("LandscapeMigrationHelper", "migrate");
      boolean allMoved = true;
      this.migratedPaths.clear();
      File sourceDir = new File(this.buildLandscapePath(this.sourceFolder));
      if(!sourceDir.exists()) {
         DebugLog.logTagged("LandscapeMigrationHelper", "migrate: source dir does NOT exists");
         return true;
      } else {
         File[] sourceFiles = sourceDir.listFiles(LegacyLandscapeFileFilter.INSTANCE);
         if(sourceFiles == null) {
            DebugLog.logTagged("LandscapeMigrationHelper", "migrate: problem listing files");
            return false;
         } else {
            DebugLog.logTagged("LandscapeMigrationHelper", "migrate: source files count " + sourceFiles.length);
            if(sourceFiles.length == 0) {
               return true;
            } else {
               DebugLog.logTagged("LandscapeMigrationHelper", "migrate: from " + this.sourceFolder + " to " + this.targetFolder);
               (new File(this.buildLandscapePath(this.targetFolder))).mkdirs();
               PhotoLandscapeHelper landscapeHelper = new PhotoLandscapeHelper(context);
               Map<String, String> paths = new HashMap<>();
               int count = sourceFiles.length;
               int index = 0;
               boolean failed = false;

               boolean result;
               while(true) {
                  result = allMoved;
                  if(index >= count) {
                     break;
                  }

                  File sourceFile = sourceFiles[index];
                  String name = sourceFile.getName();
                  // Every ".yla" occurrence is removed, so "park.yla" becomes "park" before it is
                  // passed to getAvailableFile.
                  String landscapeName = name.replace(".yla", "");
                  File targetFile = landscapeHelper.getAvailableFile(landscapeName, 1);
                  File parentFile = targetFile.getParentFile();
                  if(parentFile != null) {
                     parentFile.mkdirs();
                  }

                  boolean moved = sourceFile.renameTo(targetFile);
                  DebugLog.logTagged("LandscapeMigrationHelper", "migrate: moving " + sourceFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath() + " success=" + moved);
                  if(!moved) {
                     failed = true;
                  }

                  // When the target exists and the source is also still there, the source is
                  // deleted; a failed delete is reported to Crashlytics and does not change the
                  // result.
                  if(targetFile.exists() && sourceFile.exists() && !sourceFile.delete()) {
                     Crashlytics.recordException(new IllegalStateException("Problem removing file: " + sourceFile.getAbsolutePath()));
                  }

                  DebugLog.logTagged("LandscapeMigrationHelper", "migrate: moving file ok=" + moved);
                  // Only successful moves are recorded, keyed by the source URI.
                  if(moved) {
                     paths.put("file://" + sourceFile.getAbsolutePath(), "file://" + targetFile.getAbsolutePath());
                  }

                  ++index;
               }

               DebugLog.logTagged("LandscapeMigrationHelper", "migrate: finished");
               this.migratedPaths = paths;
               if(failed) {
                  result = false;
               }

               return result;
            }
         }
      }
   }


   public static final class Companion {
      private Companion() {}
   }
}
