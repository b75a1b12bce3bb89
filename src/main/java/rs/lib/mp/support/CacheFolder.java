/*
 * Holds a cache directory path and builds its File lazily on first access; ensureDirectory creates
 * the directory along with any missing parents.
 */
package rs.lib.mp.support;

import java.io.File;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class CacheFolder {

  private final String absolutePath;
  private final Lazy<File> fileDelegate;

  public final String getAbsolutePath() {
    return this.absolutePath;
  }

  public final void ensureDirectory() {
    this.getFile().mkdirs();
  }

    public final File getFile() {
        return this.fileDelegate.getValue();
    }

  public CacheFolder(String absolutePath) {
    super();
    this.absolutePath = absolutePath;
      // The lambda captures the path, so the File is built once, on the first getFile call.
      this.fileDelegate = LazyKt.lazy(new CacheFolderFileLambda(this.absolutePath));
  }
}
