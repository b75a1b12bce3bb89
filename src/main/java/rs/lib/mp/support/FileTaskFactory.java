/*
 * Singleton factory that wraps a path in a TextLoadTask for loading, or a path plus known text in
 * an InlineTextTask.
 */
package rs.lib.mp.support;

public final class FileTaskFactory {
	public static final FileTaskFactory INSTANCE;

	private FileTaskFactory() {
	}

	public final NamedResource createTextLoadTask(String path) {
		return new TextLoadTask(path);
	}

	public final TextResource createInlineTextTask(String path, String text) {
		return new InlineTextTask(path, text);
	}

	static {
		INSTANCE = new FileTaskFactory();
	}
}
