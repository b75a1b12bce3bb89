/*
 * Singleton that resolves the app cache directory's absolute path from the shared app context,
 * looked up again on each call.
 */
package rs.lib.mp.support;

import java.io.File;

import rs.lib.mp.AppContext;

public final class AppCacheDir {

  public static final AppCacheDir instance = new AppCacheDir();

  public final String getCacheDirPath() {
    File cacheDir = AppContext.Companion.getContext().getCacheDir();
    return cacheDir.getAbsolutePath();
  }

  private AppCacheDir() {
  }
}
