/*
 * Zero-argument function that creates a File from the captured path; CacheFolder hands it to a
 * lazy holder so the File is made on demand.
 */
package rs.lib.mp.support;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CacheFolderFileLambda extends Lambda<File> implements Function0<File> {

  final  String absolutePath;

  CacheFolderFileLambda(String absolutePath) {
    super(0);
    this.absolutePath = absolutePath;
  }

  @Override
  public final File invoke() {
    return new File(this.absolutePath);
  }
}
