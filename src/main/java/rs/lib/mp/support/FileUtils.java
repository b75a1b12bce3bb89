/*
 * Static helpers for copying and deleting file trees, for testing whether URIs, URLs or MIME types
 * name PNG or JPEG images, and for reading assets, files and streams as UTF-8 text or JSON.
 * copyFiles drives copyRecursive, which walks directories and calls copyFile for each regular file
 * through a FileChannel transfer. readJsonAsset and readText build on readAllBytes and readStream.
 * Many failures are recorded to Crashlytics or the log and come back as false or null, but
 * readJsonAsset, readText and copyFile can still throw.
 */
package rs.lib.mp.support;

import android.content.res.AssetManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.util.Locale;

import kotlin.text.StringsKt;

import rs.lib.mp.AppContext;
import rs.lib.mp.Crashlytics;
import rs.lib.mp.Log2;
import rs.lib.mp.json.JsonValues;

@SuppressWarnings({"ResultOfMethodCallIgnored"})
public final class FileUtils {
	public static final FileUtils INSTANCE;

	private FileUtils() {
	}

	// Each path is resolved under both directories; a missing source or a failed recursive copy
	// returns false at once, while a failed parent mkdirs or a caught exception sets the result to
	// false and moves on to the next path. An empty paths array returns true. Example: {"a/b.txt"}
	// creates dst/a if absent, then copies src/a/b.txt to dst/a/b.txt.
	public static final boolean copyFiles(File srcDirectory, File dstDirectory, String[] paths) {
		boolean ok = true;
		for (String path : paths) {
			File srcFile = new File(srcDirectory.getAbsolutePath(), path);
			File dstFile = new File(dstDirectory.getAbsolutePath(), path);
			if (!srcFile.exists()) {
				return false;
			}

			try {
				File dir = dstFile.getParentFile();
				// A null parent is raised here and caught below, so it counts as a failure for
				// this path only.
				if (dir == null) {
					throw new IllegalStateException("Required value was null.");
				}

				if (!dir.exists()) {
					boolean made = dir.mkdirs();
					ok = ok && made;
					if (!made) {
						continue;
					}
				}

				if (!INSTANCE.copyRecursive(srcFile, dstFile)) {
					return false;
				}
			} catch (Exception e) {
				Crashlytics.Companion.recordException(e);
				ok = false;
			}
		}

		return ok;
	}

	@SuppressWarnings("RedundantThrows")
	private final boolean copyRecursive(File srcFile, File dstFile) throws IOException {
		boolean result = true;
		if (srcFile.isDirectory()) {
			boolean made = dstFile.mkdirs();
			result = result && made;
			if (!made) {
				return false;
			}

			// listFiles gives null on an I/O error; the directory is then left empty but still
			// counts as copied.
			File[] children = srcFile.listFiles();
			if (children != null) {
				int size = children.length;

				for (int index = 0; index < size; ++index) {
					File childSourceFile = children[index];
					File childTarget = new File(dstFile, children[index].getName());

					boolean childResult = copyRecursive(childSourceFile, childTarget);
					result = result && childResult;
					if (!childResult) {
						return false;
					}
				}
			}
		} else {
			// copyFile returns null when either file cannot be opened, which turns into a false
			// result.
			File file = copyFile(srcFile, dstFile);
			result = result && (file != null);
		}

		return result;
	}

	// Children are deleted depth-first so the directory is empty before its own delete. Only that
	// last delete decides the result: a child that fails to go leaves the directory non-empty, and
	// the final delete then fails. A missing directory returns false.
	public static final boolean deleteRecursive(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (files != null) {
				int size = files.length;

				for (int index = 0; index < size; ++index) {
					if (files[index].isDirectory()) {
						deleteRecursive(files[index]);
					} else {
						files[index].delete();
					}
				}
			}
		}

		return directory.delete();
	}

	// Only the last path segment is checked, lowercased with Locale.ROOT, so "Photo.JPG" gives
	// true and "x.jpeg" gives false.
	public static final boolean isImageUri(Uri uri) {
		if (uri == null) {
			return false;
		} else {
			String path = uri.getLastPathSegment();
			if (path == null) {
				return false;
			} else {
				String lcName = path.toLowerCase(Locale.ROOT);
				return StringsKt.endsWith(lcName, ".png", false) || StringsKt.endsWith(lcName, ".jpg", false);
			}
		}
	}

	// This check is case-sensitive, so "x.PNG" gives false, and so does any text after the
	// extension, such as a query.
	public static final boolean isImageUrl(String url) {
		return StringsKt.endsWith(url, ".png", false) || StringsKt.endsWith(url, ".jpg", false);
	}

	public static final boolean isImageMimeType(String type) {
		return type != null && ((StringsKt.startsWith(type, "image", false) && (StringsKt.contains(type, "jpeg", false) || StringsKt.contains(type, "png", false))) || "image/*".equals(type));
	}

	// True when "://" appears anywhere in the text, not only after a leading scheme.
	public static final boolean hasScheme(String path) {
		return path != null && StringsKt.indexOf((CharSequence) path, "://", 0, false) != -1;
	}

	// Reads the whole asset as UTF-8, parses it with JsonValues, then requires the root to be an
	// object; getJsonObject throws for any other JSON element. An error while closing the stream
	// is recorded, not thrown.
	public static final kotlinx.serialization.json.JsonObject readJsonAsset(String path) throws IOException {
		AssetManager assetManager = AppContext.Companion.getContext().getAssets();
		InputStream is = assetManager.open(path);
		// The asset is read until its end, so every byte is collected.
		byte[] buffer = readAllBytes(is);
		String text = new String(buffer, kotlin.text.Charsets.UTF_8);
		kotlinx.serialization.json.JsonElement element = JsonValues.parse(text);
		try {
			is.close();
		} catch (IOException e) {
			Crashlytics.Companion.recordException(e);
		}

		return kotlinx.serialization.json.JsonElementKt.getJsonObject(element);
	}

	// Copies in 1024-byte chunks until read returns -1, for example 1024, 1024 and 452 bytes for a
	// 2500-byte stream. The stream is left open for the caller to close.
	public static final byte[] readAllBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		byte[] byteChunk = new byte[1024];

		while (true) {
			int n = inputStream.read(byteChunk);
			if (-1 == n) {
				return outputStream.toByteArray();
			}

			outputStream.write(byteChunk, 0, n);
		}
	}

	// Copies the whole source, from offset 0 for its full size, into the destination and
	// overwrites it. It returns null when either file cannot be opened. Exceptions during the
	// transfer pass to the caller after both channels are closed.
	public final File copyFile(File src, File dst) throws IOException {
        File target = new File(dst.getPath());

        FileChannel srcChannel = null;
        FileChannel dstChannel = null;
        try {
			srcChannel = (new FileInputStream(src)).getChannel();
			dstChannel = (new FileOutputStream(target)).getChannel();
		} catch (FileNotFoundException e) {
			Log2.logException(e);
            return null;
		}

		try {
			srcChannel.transferTo(0L, srcChannel.size(), dstChannel);
		} finally {
			if (srcChannel != null) {
				srcChannel.close();
			}

			if (dstChannel != null) {
				dstChannel.close();
			}
		}
        return target;
	}

	// A file that cannot be opened throws; read errors become null through readStream.
	public final String readText(File file) throws FileNotFoundException {
		return this.readStream(new FileInputStream(file));
	}

	// Lines are joined without their separators, so "a\nb" becomes "ab". Any exception is recorded
	// and gives null.
	public final String readStream(InputStream stream) {
		StringBuilder sb = new StringBuilder();

		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, kotlin.text.Charsets.UTF_8));

			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}

				sb.append(line);
			}
			reader.close();
		} catch (UnsupportedEncodingException e) {
			Crashlytics.Companion.recordException(e);
			return null;
		} catch (IOException e) {
			Crashlytics.Companion.recordException(e);
			return null;
		} catch (Exception e) {
			Crashlytics.Companion.recordException(e);
			return null;
		}

		String result = sb.toString();
		// An empty stream also gives null, the same as a failure.
		return !result.equals("") ? result : null;
	}

	// The writer is flushed but not closed, so the caller's stream stays open; PrintWriter here
	// encodes with the platform default charset.
	public final void writeText(OutputStream out, String text) {
		PrintWriter writer = new PrintWriter(out);
		writer.write(text);
		writer.flush();
	}

	static {
		INSTANCE = new FileUtils();
	}
}
