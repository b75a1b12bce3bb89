/*
 * Shows a debug text overlay with the frame rate, draw and quad counts and memory figures for the
 * stage renderer. attach() looks up the text view, subscribes to option changes and syncs state
 * through updateRendererState(). That method adds or removes frameListener on the renderer's frame
 * event to match the FPS counter setting, and posts the view's visibility change to the handler.
 * On each frame event, frameListener copies the renderer's counters into fields and posts
 * updateTask, which rebuilds the text from them into a reused buffer. dispose() marks the overlay
 * disposed and stops listening to options.
 */
package yo.app.debug;

import android.view.View;
import android.widget.TextView;

import app.core.SystemContext;

import kotlin.Unit;

import rs.lib.mp.deferred.ControllerRegistry;
import rs.lib.mp.x.Event;
import rs.lib.mp.x.EventListener;
import rs.lib.util.ByteBufferUtil;

import yo.activity.MainFragment;
import yo.app.R;
import yo.host.options.DebugSettings;
import yo.lib.gl.stage.YoGLSurfaceView;
import yo.lib.model.repository.Options;

public class FpsOverlay {
	private MainFragment activity;
	private boolean disposed;
	private TextView textView;

	private EventListener optionsListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			// Option changes are handed to the controller's queue rather than handled inline; the
			// disposed check happens only when the posted work runs.
			ControllerRegistry.getController().post(() -> onOptionsChanged());
		}

		public Unit onOptionsChanged() {
			updateRenderer();
			return null;
		}

		private Unit updateRenderer() {
			if (disposed) return null;

			updateRendererState();
			return null;
		}
	};

	private EventListener frameListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			YoGLSurfaceView sv = activity.getAppController().getStageView().layer;

			// The counters are kept in fields so that updateTask, run later through the handler,
			// reads the values of the latest frame event.
			fps = sv.renderer.getFps();
			drawCount = sv.renderer.getDrawCount();
			quadCount = sv.renderer.getQuadCount();
			if (textView != null) {
				SystemContext.requireInstance().getHandler().post(updateTask);
			}
		}
	};

	Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			// Any missing link from the fragment to the stage view ends the update without
			// touching the text.
			if (activity == null
							|| activity.getAppController() == null
							|| activity.getAppController().getStageView() == null
			)
				return;
			YoGLSurfaceView sv = activity.getAppController().getStageView().layer;
			if (sv.renderer == null) {
				return;
			}
			textBuilder.setLength(0);
			textBuilder.append("FPS: ");
			textBuilder.append(fps);
			textBuilder.append("\n");
			textBuilder.append("Draw count: ");
			textBuilder.append(drawCount);
			textBuilder.append("\n");
			textBuilder.append("Quad count: ");
			textBuilder.append(quadCount);
			textBuilder.append("\n");

			// Byte counts are divided as longs, so each figure is whole megabytes before it
			// becomes a double; 157286400 bytes gives 150.0, and taking the floor of the value
			// times 100, over 100, leaves it unchanged.
			double totalMemory = Runtime.getRuntime().totalMemory() / (1024 * 1024);
			double freeMemory = Runtime.getRuntime().freeMemory() / (1024L * 1024L);
			double maxMemory = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
			double usedMemory = (totalMemory - freeMemory);
			textBuilder.append("Memory: ");
			textBuilder.append(Math.floor(usedMemory * 100) / 100);
			textBuilder.append("/");
			textBuilder.append(Math.floor(maxMemory * 100) / 100);
			textBuilder.append(" MB");
			textBuilder.append("\n");

			textBuilder.append("Native: ");
			textBuilder.append(ByteBufferUtil.getUsedMemory() / (1024 * 1024));
			textBuilder.append(" MB");
			textBuilder.append("\n");

			textBuilder.append("App Texture Manager: ");
			textBuilder.append(sv.renderer.getElapsedTime() + "");
			textBuilder.append(" MB");
			textBuilder.append("\n");

			textBuilder.append("Total: ");
			textBuilder.append(
					Math.floor(sv.renderer.getElapsedTime() + (ByteBufferUtil.getUsedMemory() / (1024 * 1024)) + Math.floor(Runtime.getRuntime().totalMemory() / (1024 * 1024))) * 100 / 100
			);
			textBuilder.append(" MB");

			// The builder and the char array are reused on every update, and the text is passed as
			// a char range, so no new String is built per frame.
			textBuilder.getChars(0, textBuilder.length(), textChars, 0);
			if (textView != null) {
				textView.setText(textChars, 0, textBuilder.length());
			}
		}
	};

	private int fps = 0;
	private int drawCount = 0;
	private int quadCount = 0;
	private StringBuilder textBuilder = new StringBuilder();
	private char[] textChars = new char[128];


	public FpsOverlay(MainFragment fragment) {
		activity = fragment;
	}

	private void setVisible(boolean v) {
		textView.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
	}

	private void updateRendererState() {
		YoGLSurfaceView sv = activity.getAppController().getStageView().layer;
		boolean debugProfilerEnable = DebugSettings.isFpsCounterEnabled();

		// The listener is touched only when its current registration differs from the setting, so
		// repeated option events don't register frameListener twice.
		if (sv.renderer != null && debugProfilerEnable != sv.renderer.frameEvent.hasListener(frameListener)) {
			if (debugProfilerEnable) {
				sv.renderer.frameEvent.addListener(frameListener);
			} else {
				sv.renderer.frameEvent.removeListener(frameListener);
			}
		}
		// setVisible dereferences textView, so this relies on attach() having set it first.
		SystemContext.requireInstance().getHandler().post(() -> setVisible(debugProfilerEnable));
	}

	public void dispose() {
		disposed = true;
		Options.getRead().onChange.removeListener(optionsListener);
	}

	public void attach() {
		// textView has to be assigned before updateRendererState runs, because the posted
		// visibility change reads it.
		textView = activity.getView().findViewById(R.id.fpsTextView);
		Options.getRead().onChange.addListener(optionsListener);
		updateRendererState();
	}
}
