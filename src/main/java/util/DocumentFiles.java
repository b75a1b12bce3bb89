package util;

import java.util.ArrayList;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

public class DocumentFiles {
   /**
    * Tries an exact name lookup first, then a lowercase comparison; the flag is compared against
    * isFile(), not used to fold case.
    */
   private static DocumentFile findFileMatching(DocumentFile file, String fileName, boolean ignoreCase) {
      DocumentFile found = file.findFile(fileName);
      if (found != null) {
         return found;
      } else {
         DocumentFile[] files = file.listFiles();
         if (files != null) {
            for(int i = 0; i < files.length; ++i) {
               DocumentFile childFile = files[i];
               // Both the child name and fileName are lowercased before they are compared here.
               if (childFile.isFile() == ignoreCase && childFile.getName().toLowerCase().equals(fileName.toLowerCase())) {
                  return childFile;
               }
            }
         }

         return found;
      }
   }

   public static DocumentFile findFile(DocumentFile file, String fileName) {
      return findFileMatching(file, fileName, false);
   }

   public static DocumentFile findFileIgnoreCase(DocumentFile file, String fileName) {
      return findFileMatching(file, fileName, true);
   }

   /**
    * Looks up by exact name, then by lowercase name among entries where isDirectory() holds, and only calls
    * createDirectory(fileName) when both miss.
    */
   public static DocumentFile findFileOrCreate(DocumentFile file, String fileName) {
      DocumentFile found = file.findFile(fileName);
      if (found != null) {
         return found;
      } else {
         DocumentFile[] childFiles = file.listFiles();
         DocumentFile result = null;
         if (childFiles != null) {
            for(int i = 0; i < childFiles.length; ++i) {
               DocumentFile childFile = childFiles[i];
               if (childFile.isDirectory() && childFile.getName().toLowerCase().equals(fileName.toLowerCase())) {
                  result = childFile;
                  break;
               }
            }
         }

         if (result == null) {
            result = file.createDirectory(fileName);
         }

         return result;
      }
   }

   /**
    * Returns an empty list when the children cannot be listed; the extension is given without its
    * dot.
    */
   public static List<DocumentFile> listFilesWithExtension(DocumentFile file, String extension) {
      List<DocumentFile> result = new ArrayList<>();
      DocumentFile[] childFiles = file.listFiles();
      if (childFiles == null) {
         return result;
      } else {
         extension = "." + extension;

         for(int i = 0; i < childFiles.length; ++i) {
            DocumentFile childFile = childFiles[i];
            // The suffix comparison is case-sensitive, so "x.PNG" does not match "png".
            if (!childFile.isDirectory() && childFile.isFile() && childFile.getName().endsWith(extension)) {
               result.add(childFile);
            }
         }

         return result;
      }
   }
}
