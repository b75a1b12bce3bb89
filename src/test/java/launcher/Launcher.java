package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import app.bitmap.BitmapLoadTask;
import app.gl.GlRenderer;
import app.text.field.TextField;
import org.junit.Test;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Stage;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Starts the app under Robolectric, the Android host here, as a device would: the application, then the
 * component named on the command line (default: the launcher activity, a plain launch), with an action,
 * a data uri and extras. It starts the stand-in server first and points the app at it through the app's own
 * settings, runs the main looper for the given time (the window's GL views get their surface and frames, see
 * GlSurfaces), prints the visible texts of the screen (and of its GL stages) and saves a PNG.
 *
 * Arguments: [--component class] [--action a] [--data uri] [--extra key=value]... [--seconds n] [--screenshot file.png]
 */
public final class Launcher {
    // Robolectric loads the test class again in its own class loader: the arguments go through system properties.
    private static final String ARG = "launcher.";

    public static void main(String[] args) {
        StringBuilder extras = new StringBuilder();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String name = args[i].replaceFirst("^--", "");
            if (!List.of("component", "action", "data", "extra", "seconds", "screenshot").contains(name)) {
                System.err.println("unknown argument: " + args[i]);
                System.exit(2);
            }
            if (name.equals("extra")) {
                extras.append(args[i + 1]).append('\n');
            } else {
                System.setProperty(ARG + name, args[i + 1]);
            }
        }
        System.setProperty(ARG + "extra", extras.toString());
        Result result = new JUnitCore().run(Request.method(Run.class, "launch"));
        for (Failure f : result.getFailures()) {
            System.out.println("The start stopped: " + f.getMessage());
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    @Config(shadows = app.gl.ShadowGles20.class)
    public static class Run {
        @Test
        public void launch() throws Exception {
            String component = System.getProperty(ARG + "component");
            String action = System.getProperty(ARG + "action");
            String data = System.getProperty(ARG + "data");
            double seconds = Double.parseDouble(System.getProperty(ARG + "seconds", "5"));
            String screenshot = System.getProperty(ARG + "screenshot", "target/screen.png");
            String serverUrl = server.StandInServer.start().baseUrl;
            System.out.println("stand-in server: " + serverUrl);
            // The app's own setting points it at the stand-in server, written before the application starts:
            // the debug server URL in the options file (filesDir/options.json).
            java.nio.file.Path files = RuntimeEnvironment.getTempDirectory().createIfNotExists("yo.app-dataDir").resolve("files");
            java.nio.file.Files.createDirectories(files);
            java.nio.file.Files.writeString(files.resolve("options.json"), "{\"debug\":{\"serverUrl\":\"" + serverUrl + "\"}}");
            // the device ships the app's native library (rslib); the JVM has none and the app calls no native
            // method: the library is recorded as loaded, as the device's loader would
            app.core.SystemContext.loadFailed = false;
            Application app = RuntimeEnvironment.getApplication();
            WorkDevice.prepare(app);
            System.out.println("application: " + app.getClass().getName());
            if (!app.getFilesDir().toPath().equals(files)) {
                System.out.println("the options file is not in the app's files dir: " + app.getFilesDir());
            }

            Intent intent = new Intent(action != null ? action : Intent.ACTION_MAIN);
            if (data != null) {
                intent.setData(Uri.parse(data));
            }
            for (String extra : System.getProperty(ARG + "extra", "").split("\n")) {
                if (!extra.isEmpty()) {
                    String[] e = extra.split("=", 2);
                    intent.putExtra(e[0], e.length > 1 ? e[1] : "");
                }
            }
            String name = component;
            if (name == null) {
                Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
                List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
                if (found.isEmpty()) {
                    throw new IllegalStateException("the manifest names no launcher activity");
                }
                name = found.get(0).activityInfo.name;
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
            }
            Class<?> cls = Class.forName(name);
            intent.setComponent(new ComponentName(app, cls));
            System.out.println("component: " + name);

            Activity activity = null;
            if (Activity.class.isAssignableFrom(cls)) {
                activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
            } else if (Service.class.isAssignableFrom(cls)) {
                Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
            } else if (BroadcastReceiver.class.isAssignableFrom(cls)) {
                if (AppWidgetProvider.class.isAssignableFrom(cls) && action == null) {
                    intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                }
                app.sendBroadcast(intent);
            } else {
                throw new IllegalArgumentException(name + " is not an activity, service or receiver");
            }

            long steps = Math.round(seconds * 10);
            for (long i = 0; i < steps; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // pictures are decoded by Android (the native PNG reader isn't there off the device)
                BitmapLoadTask.enablePngLoading = false;
                if (activity != null && !activity.isDestroyed()) {
                    GlSurfaces.frame(activity.getWindow().getDecorView());
                }
            }

            if (activity == null) {
                return;
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("visible texts:");
            printTexts(root);
            for (android.opengl.GLSurfaceView view : GlSurfaces.find(root, new java.util.ArrayList<>())) {
                if (GlSurfaces.renderer(view) instanceof GlRenderer) {
                    Stage stage = ((GlRenderer) GlSurfaces.renderer(view)).stage;
                    System.out.println("visible texts of the GL stage:");
                    GlSurfaces.call(view, () -> {
                        printStageTexts(stage);
                        return null;
                    });
                }
            }
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                new java.io.File(screenshot).getAbsoluteFile().getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(screenshot)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screenshot: " + screenshot);
            }
        }

        private static void printStageTexts(DisplayObject object) {
            if (object == null || !object.isVisible()) {
                return;
            }
            if (object instanceof TextField && !((TextField) object).getText().isEmpty()) {
                System.out.println("  " + ((TextField) object).getText());
            }
            if (object instanceof DisplayObjectContainer) {
                for (DisplayObject child : ((DisplayObjectContainer) object).getChildren()) {
                    printStageTexts(child);
                }
            }
        }

        private static void printTexts(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) {
                    System.out.println("  " + text);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
