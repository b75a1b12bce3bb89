package rs.lib.mp.support;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import kotlin.text.StringsKt;
import kotlin.NotImplementedError;

import rs.lib.mp.AppContext;
import rs.lib.mp.Log2;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.LocaleStrings;

@SuppressWarnings("unused")
public class TextLoadTask extends NamedResource {
    public static final TextLoadTaskCompanion COMPANION = new TextLoadTaskCompanion(null);
    private String assetsPath;
    private File file;
    private final Executor executor;
    private LoadRunnable loadRunnable;

    public TextLoadTask(String inputPath) {
        super();
        this.executor = ExecutorHolder.COMPANION.getInstance().getExecutor();
        if (StringsKt.startsWith(inputPath, "cache://", false)) {
            String path = StringsKt.removePrefix(inputPath, "cache://");
            Context context = AppContext.Companion.getContext();
            this.file = new File(context.getCacheDir().toString() + "/" + path);
        } else if (StringsKt.startsWith(inputPath, "assets://", false)) {
            this.assetsPath = StringsKt.removePrefix(inputPath, "assets://");
        } else {
            throw new NotImplementedError("An operation is not implemented: " + "File paths are not supported yet");
        }
    }

    @Override
    protected void doStart() {
        File file = this.file;
        // A missing optional file ends the task here without using the executor; run repeats the
        // check when the file is absent.
        if (file != null && this.isOptional() && !file.exists()) {
            this.done();
            return;
        }
        // Both LoadRunnable constructors write the value back into this task's own field, so the
        // source stays as the constructor set it.
        this.loadRunnable = file != null ? new TextLoadTask.LoadRunnable(file) : new TextLoadTask.LoadRunnable(this.assetsPath);
        Executor executor = this.executor;
        LoadRunnable loadRunnable = this.loadRunnable;

        executor.execute(loadRunnable);
    }

    /**
     * Called from run on the executor thread; subclasses can override it to handle the text.
     */
    protected void onTextLoaded(String text) {
        this.setText(text);
        this.done();
    }

    @Override
    public String toString() {
        // Only assetsPath is shown, so a cache-file task prints null here.
        return "TextDiskLoadTask, assetsPath=" + this.assetsPath;
    }

    public static final class TextLoadTaskCompanion {
        private TextLoadTaskCompanion() {
        }

        public TextLoadTaskCompanion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    private final class LoadRunnable implements Runnable {
        public LoadRunnable(String assetsPath) {
            TextLoadTask.this.assetsPath = assetsPath;
        }

        public LoadRunnable(File file) {
            TextLoadTask.this.file = file;
        }

        @Override
        public void run() {
            // Holds a read or close failure so that a single error finish can happen at the end.
            IOException exception = null;

            try {
                String path = TextLoadTask.this.assetsPath;
                if (path != null) {
                    // The asset branch is tested first, so when assetsPath is set the file is not
                    // used.
                    InputStream stream = AppContext.Companion.getContext().getAssets().open(path);
                    // The stream is read until its end, so every byte is collected.
                    String text = new String(FileUtils.readAllBytes(stream), kotlin.text.Charsets.UTF_8);

                    // The text is delivered before the stream is closed, so a close failure after
                    // this still leads to errorFinishThreadSafe below.
                    TextLoadTask.this.onTextLoaded(text);

                    try {
                        stream.close();
                    } catch (IOException e) {
                        exception = e;
                        e.printStackTrace();
                    }
                } else if (TextLoadTask.this.file != null) {
                    File file = TextLoadTask.this.file;
                    if (!file.exists()) {
                        if (TextLoadTask.this.isOptional()) {
                            TextLoadTask.this.done();
                            return;
                        }

                        TextLoadTask.this.errorFinishThreadSafe(new RsError("error", LocaleStrings.translate("Error"), null));
                        return;
                    }
                    // readText gives null for an empty or unreadable file, and both cases end in
                    // the error below.
                    String text = FileUtils.INSTANCE.readText(file);
                    if (text != null) {
                        TextLoadTask.this.onTextLoaded(text);
                        return;
                    }

                    TextLoadTask.this.errorFinishThreadSafe(new RsError("error", LocaleStrings.translate("Error")));
                }
            } catch (IOException e) {
                exception = e;
                // The IOException is logged and kept; its message becomes the detail of the
                // RsError below.
                Log2.logSevere(StringsKt.trimIndent("Failed loading json, path: " + TextLoadTask.this.assetsPath + ", e...\n" + e));
            }

            if (exception != null) {
                TextLoadTask.this.errorFinishThreadSafe(new RsError("error", LocaleStrings.translate("Error"), exception.getMessage()));
            }
        }
    }
}
