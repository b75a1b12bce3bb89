/*
 * Holds the key string "action" in a public static field that any code may reassign.
 */
package app.core;

public class ActionKeys {

    public static String actionKey = "action";
}
