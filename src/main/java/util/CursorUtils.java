/*
 * Reads a string from the cursor's current row by column name, returning null when the column is
 * absent (index -1).
 */
package util;

import android.database.Cursor;

public class CursorUtils {
   public static String getStringByColumn(Cursor cursor, String columnName) {
      int index = cursor.getColumnIndex(columnName);
      return index == -1 ? null : cursor.getString(index);
   }
}
