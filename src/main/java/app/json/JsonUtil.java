/*
 * Wraps org.json with static helpers that tolerate a null parent and turn most JSONException cases
 * into a DebugLog entry plus a null or default result. Reads go through getValueByPath, which
 * walks a "/"-separated path of nested object names and can create missing nodes as empty objects.
 * getValue, getObjectOrCreate, getJsonObject, getNames, remove2 and getOrCreateArray all build on
 * it. The int and long getters read the value with getString and parse the text. getOrCreateArray
 * throws on a value of an unexpected type, and getObjectOrCreate throws on a non-object when
 * Flags.enabled is set.
 */
package app.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.core.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.Flags;
import rs.lib.mp.Log2;
import rs.lib.util.CommonUtils;
import rs.lib.util.PathUtil;

public class JsonUtil {
   /**
    * A null parent is a no-op; org.json removes the key when value is null.
    */
   public static void putJson(JSONObject parent, String name, JSONObject value) {
      if (parent == null) {
         return;
      }

      try {
         parent.put(name, value);
      } catch (JSONException e) {
         DebugLog.logThrowable(e);
      }

   }

   public static void putBoolean(JSONObject parent, String name, boolean value) {
      if (parent == null) {
         return;
      }

      try {
         parent.put(name, value);
      } catch (JSONException e) {
         DebugLog.logThrowable(e);
      }

   }

   public static void remove(JSONObject root, String path) {
      remove2(root, path);
   }

   public static JSONObject getJsonObject(JSONObject parent, String path, boolean create) {
      return getObjectOrCreate(parent, path, create);
   }

   /**
    * Resolves the parent object from the directory part of the path via getValue, then removes the
    * last name from it; a missing parent is a no-op, and a parent that is not a JSONObject throws
    * ClassCastException.
    */
   public static void remove2(JSONObject root, String path) {
      Object parent = getValue(root, PathUtil.getDirectory(path));
      if (parent == null) {
         return;
      }

      ((JSONObject) parent).remove(PathUtil.getFileName(path));
   }

   public static String toJsonString(JSONObject json) {
      return json == null ? null : json.toString();
   }

   public static String toPrettyString(JSONObject json) {
      if (json == null) {
         return null;
      } else {
         String text;
         try {
            // Indents each nested level by four spaces.
            text = json.toString(4);
         } catch (JSONException e) {
            DebugLog.logThrowable(e);
            text = null;
         }

         return text;
      }
   }

   /**
    * An out-of-range index is logged and gives null.
    */
   public static Object getArrayItem(JSONArray array, int index) {
      Object item;
      try {
         item = array.get(index);
      } catch (JSONException e) {
         DebugLog.logThrowable(e);
         item = null;
      }

      return item;
   }

   public static JSONArray getArray(JSONObject parent, String name) {
      return getOrCreateArray(parent, name, false);
   }

   // A single JSONObject found under the name is wrapped into an array and stored back.
   public static JSONArray getOrCreateArray(JSONObject parent, String name, boolean create) {
      Object value = getValue(parent, name);
      if (value instanceof JSONObject) {
         JSONArray array = new JSONArray();
         array.put(value);

         try {
            // Stored back so later reads find the array, not the lone object.
            parent.put(name, array);
         } catch (JSONException e) {
            DebugLog.logThrowable(e);
         }

         return array;
      } else if (value instanceof JSONArray) {
         return (JSONArray)value;
      } else if (value != null) {
         // Any other non-null value, such as a string or number, throws.
         throw new RuntimeException("unexpected, name=" + name + ", parent...\n" + toJsonString(parent));
      } else {
         // A missing value gives null unless create is set; then an empty array is stored and
         // returned, even if the put fails.
         if (!create) {
            return null;
         } else {
            JSONArray array = new JSONArray();

            try {
               parent.put(name, array);
               return array;
            } catch (JSONException e) {
               DebugLog.logThrowable(e);
               return array;
            }
         }
      }
   }

   public static String getString(JSONObject parent, String name) {
      return getStringOr(parent, name, null);
   }

   /**
    * A null parent or absent key gives the default; a value that org.json cannot return as a
    * string is logged and also gives the default.
    */
   public static String getStringOr(JSONObject parent, String name, String defaultValue) {
      if (parent == null) {
         return defaultValue;
      } else if (!parent.has(name)) {
         return defaultValue;
      } else {
         String value;
         try {
            value = parent.getString(name);
         } catch (JSONException e) {
            DebugLog.logThrowable(e);
            value = defaultValue;
         }

         return value;
      }
   }

   public static boolean getBoolean(JSONObject parent, String name) {
      return getBooleanOr(parent, name, false);
   }

   /**
    * Follows getStringOr: a value that org.json cannot read as a boolean is logged and gives the
    * default.
    */
   public static boolean getBooleanOr(JSONObject parent, String name, boolean defaultValue) {
      if (parent == null) {
         return defaultValue;
      } else if (!parent.has(name)) {
         return defaultValue;
      } else {
         boolean value;
         try {
            value = parent.getBoolean(name);
         } catch (JSONException e) {
            DebugLog.logThrowable(e);
            value = defaultValue;
         }

         return value;
      }
   }

   public static Object getValue(JSONObject parent, String path) {
      return getValueByPath(parent, path, false);
   }

   // Resolves a "/"-separated path; with create set, missing nodes are added as empty JSONObjects.
   public static Object getValueByPath(JSONObject parent, String path, boolean create) {
      if (parent == null) {
         return null;
      } else if (path == null) {
         // A null path returns the parent itself.
         return parent;
      } else {
         try {
            // A path with no separator is looked up directly in parent, with no walk.
            if (path.indexOf("/") == -1) {
               Object value;
               if (parent.has(path)) {
                  value = parent.get(path);
               } else {
                  value = null;
               }

               if (value == null && create) {
                  value = new JSONObject();
                  parent.put(path, value);
               }

               return value;
            }

            String[] names = path.split("/");
            Object value = null;

            // For "a/b" the loop reads a from parent, requires it to be a JSONObject, then returns
            // the value of b inside it, whatever its type.
            for(int i = 0; i < names.length; ++i) {
               String name = names[i];
               if (parent.has(name)) {
                  value = parent.get(name);
               } else {
                  value = null;
               }

               // With create, a missing node becomes an empty object, so the last segment also
               // resolves to a new object rather than null.
               if (value == null && create) {
                  value = new JSONObject();
                  parent.put(name, value);
               }

               if (value == null) {
                  return null;
               }

               if (i != names.length - 1) {
                  // A non-object in the middle of the path stops the walk with a log entry and
                  // null.
                  if (!(value instanceof JSONObject)) {
                     DebugLog.logSevere("node is not JSONObject, path=" + name);
                     return null;
                  }

                  parent = (JSONObject)value;
               }
            }

            return value;
         } catch (JSONException e) {
            DebugLog.logSevere(Log2.stackTraceToString(e));
            return null;
         }
      }
   }

   /**
    * The value is read as a string and parsed by parseFloatOrNaN; an absent key or null parent
    * gives defaultValue, but a JSONException gives NaN rather than the default.
    */
   public static float getFloat(JSONObject parent, String name, float defaultValue) {
      float value = defaultValue;
      if (parent == null) {
         return value;
      } else {
         try {
            if (!parent.has(name)) {
               return value;
            }

            value = CommonUtils.parseFloatOrNaN(parent.getString(name));
         } catch (JSONException e) {
            DebugLog.logThrowable(e);
            value = Float.NaN;
         }

         return value;
      }
   }

   public static final int getInt(JSONObject parent, String name) {
      // Returns -1 when the key is absent or its text does not parse.
      return getIntOr(parent, name, -1);
   }

   /**
    * Reads the value as text, then parses it; "12" gives 12, while "1.5" or "abc" logs and returns
    * defaultValue.
    */
   public static final int getIntOr(JSONObject parent, String name, int defaultValue) {
      String text = getString(parent, name);
      if (text == null) {
         return defaultValue;
      } else {
         int value = defaultValue;

         try {
            value = Integer.parseInt(text);
         } catch (NumberFormatException e) {
            DebugLog.logStackTrace("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + name + ", value=" + text);
         }

         return value;
      }
   }

   public static JSONObject getObject(JSONObject parent, String path) {
      return getObjectOrCreate(parent, path, false);
   }

   /**
    * With create, missing nodes along the path are added first. A non-object value is logged and
    * gives null, or throws IllegalArgumentException when Flags.enabled is true.
    */
   public static JSONObject getObjectOrCreate(JSONObject parent, String path, boolean create) {
      Object value = getValueByPath(parent, path, create);
      JSONObject result;
      if (value == null) {
         result = null;
      } else {
         if (value instanceof JSONObject) {
            return (JSONObject)value;
         }

         String message = "child is not a JSONObject, path=" + path + ", parent...\n" + toJsonString(parent);
         DebugLog.logSevere(message);
         if (!Flags.enabled) {
            return null;
         }

         throw new IllegalArgumentException(message);
      }

      return result;
   }

   /**
    * Same flow as getIntOr, but parses a long.
    */
   public static long getLongOr(JSONObject parent, String name, long defaultValue) {
      String text = getString(parent, name);
      if (text == null) {
         return defaultValue;
      } else {
         long value = defaultValue;

         try {
            value = Long.parseLong(text);
         } catch (NumberFormatException e) {
            DebugLog.logStackTrace("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + name + ", value=" + text);
         }

         return value;
      }
   }

   /**
    * Returns the object's values in the order of its names, not the names themselves; an empty
    * object, whose names() is null, gives an empty array.
    */
   public static JSONArray getNames(JSONObject parent, String path, boolean create) {
      JSONObject object = getObjectOrCreate(parent, path, create);
      if (object == null) {
         return null;
      } else {
         JSONArray names = object.names();
         if (names == null) {
            return new JSONArray();
         } else {
            try {
               return object.toJSONArray(names);
            } catch (JSONException e) {
               DebugLog.logThrowable(e);
               return new JSONArray();
            }
         }
      }
   }

   public static JSONObject readJson(InputStream stream) throws IOException, JSONException {
      // Uses the platform default charset and leaves closing the stream to the caller.
      InputStreamReader reader = new InputStreamReader(stream);
      StringBuilder builder = new StringBuilder();
      char[] buffer = new char[8096];

      while(true) {
         // Reads in chunks until end of stream; empty input returns null, and malformed text
         // throws JSONException to the caller.
         int read = reader.read(buffer);
         if (read == -1) {
            String text = builder.toString();
            if ("".equals(text)) {
               return null;
            }

            return new JSONObject(text);
         }

         builder.append(buffer, 0, read);
      }
   }

   /**
    * Null or malformed text gives null, with the parse error logged.
    */
   public static JSONObject parseJson(String text) {
      JSONObject json;
      if (text == null) {
         json = null;
      } else {
         try {
            json = new JSONObject(text);
         } catch (JSONException e) {
            DebugLog.logThrowable(e);
            json = null;
         }
      }

      return json;
   }

   /**
    * Unlike the other putters it has no null check, so a null parent throws NullPointerException.
    */
   public static void putObject(JSONObject parent, String name, JSONObject value) {
      try {
         parent.put(name, value);
      } catch (JSONException e) {
         DebugLog.logThrowable(e);
      }

   }

   // NaN removes the entry instead of storing it.
   public static void putDouble(JSONObject parent, String name, double value) {
      if (parent == null) {
         return;
      }

      if (Double.isNaN(value)) {
         parent.remove(name);
         return;
      }

      // org.json rejects infinite values with JSONException, which is logged and leaves the entry
      // unchanged.
      try {
         parent.put(name, value);
      } catch (JSONException e) {
         DebugLog.logThrowable(e);
      }

   }

   public static void putInt(JSONObject parent, String name, int value) {
      if (parent == null) {
         return;
      }

      try {
         parent.put(name, value);
      } catch (JSONException e) {
         DebugLog.logThrowable(e);
      }

   }

   public static void putLong(JSONObject parent, String name, long value) {
      if (parent == null) {
         return;
      }

      try {
         parent.put(name, value);
      } catch (JSONException e) {
         DebugLog.logThrowable(e);
      }

   }

   /**
    * A null parent is a no-op, and a null value removes the key in org.json.
    */
   public static void putString(JSONObject parent, String name, String value) {
      if (parent == null) {
         return;
      }

      try {
         parent.put(name, value);
      } catch (JSONException e) {
         DebugLog.logThrowable(e);
      }

   }
}
