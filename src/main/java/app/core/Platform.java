/*
 * Platform services contract: Task2 loaders by resource or entry id, keyed setting reads, a debug
 * switch, a storage flush.
 */
package app.core;

import android.content.Context;

import rs.lib.mp.task.Task2;

public interface Platform {
    void setDebugEnabled(boolean value);
    Task2 loadResource(Context context, int resId);
    Task2 loadEntry(long gid);
    String getStringSetting(String key);
    long getLongSetting(String key);
    void flushStorage();
    boolean hasSetting(String key);
};
