/*
 * Static file and stream helpers that create unique cache files, copy a stream to a named file,
 * read a stream fully into memory, copy between streams and delete a directory tree. None of them
 * closes the InputStream it is given, except readBytes when asked to.
 */
package yo.valdero.ui;

import android.content.Context;

import app.core.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

	/**
	 * Files go into a "camera" folder inside the app cache, and createTempFile makes each name
	 * unique. If the folder can't be created, createTempFile fails and the method returns null.
	 */
	public static File createCacheFile(Context context, String prefix, String suffix) {
		File dir = new File(context.getCacheDir(), "camera");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			return File.createTempFile(prefix, suffix, dir);
		}
		catch (IOException e) {
			DebugLog.logThrowable(e);
			return null;
		}
	}

	public static boolean saveToFile(InputStream stream, File cameraCacheDir, String name) {
		ValdeRoLog.info("FileUtils", "saveToFile: %s", name);
		File file = new File(cameraCacheDir, name);
		if (file.exists()) {
			file.delete();
		}
		ValdeRoLog.info("FileUtils", "saveToFile: path %s", file.getAbsolutePath());

		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = stream.read(buffer, 0, buffer.length)) != -1) {
				outStream.write(buffer, 0, length);
			}
			outStream.flush();
			ValdeRoLog.info("FileUtils", "saveToFile: finished");
			return true;
		} catch (IOException e) {
			ValdeRoLog.error("FileUtils", "saveToFile: error " + e);
			return false;
		} finally {
			// The output is closed on both the success and failure paths, and an error while
			// closing is ignored and doesn't change the result.
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException ignored) {

				}
			}
		}
	}

	public static byte[] readBytes(InputStream inputStream) throws IOException {
		return readBytes(inputStream, false);
	}

	public static byte[] readBytes(InputStream inputStream, boolean close) throws IOException {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		// we need to know how may bytes were read to write them to the
		// byteBuffer
		int len;
		while (-1 != (len = inputStream.read(buffer))) {
			byteBuffer.write(buffer, 0, len);
		}

		// and then we can return your byte array.
		byte[] bytes = byteBuffer.toByteArray();
		// The stream is closed only after a full read; if read throws, the exception propagates
		// and the stream stays open.
		if (close) {
			inputStream.close();
		}
		return bytes;
	}

	/**
	 * Depth-first: files are deleted and subdirectories are emptied recursively before the
	 * argument itself is deleted. The result reflects only that final delete, so it is false if
	 * any child remained or if the file never existed.
	 */
	public static boolean deleteRecursively(File file) {
		if (file.exists()) {
			File[] foundFiles = file.listFiles();
			if (foundFiles != null) {
				for (int i = 0; i < foundFiles.length; i++) {
					if (foundFiles[i].isDirectory()) {
						deleteRecursively(foundFiles[i]);
					} else {
						foundFiles[i].delete();
					}
				}
			}
		}
		return (file.delete());
	}

	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[4096];
		int read;

		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
		}
		// Flushes but closes neither stream, so the caller owns both.
		output.flush();
	}

}
