/*
 * Base for clipped overlay containers that subclasses animate through onStart, onPost and
 * onFinish. start and finish must alternate, each throwing an Error when called out of turn;
 * finish runs onFinish, clears the running flag, then dispatches finishSignal with null.
 */
package yo.app.widget;

import app.event.Signal;
import rs.lib.gl.display.Container;
import yo.app.AppController;

public abstract class AnimatedOverlay extends Container {
	public Signal finishSignal = new Signal();
	protected AppController host;
	protected boolean done;
	private boolean running;

	public AnimatedOverlay(AppController host) {
		this.host = host;
		this.setClipToBounds(true);
	}

	public boolean isDone() {
		return this.done;
	}

	@Override
	protected void doDispose() {
		this.host = null;
		super.doDispose();
	}

	public void post(Runnable r) {
		this.onPost(r);
	}

	protected abstract void onStart();

	protected abstract void onPost(Runnable action);

	protected abstract void onFinish();

	public void finish() {
		if (!this.running) {
			throw new Error("Not running");
		} else {
			this.onFinish();
			this.running = false;
			this.finishSignal.dispatch(null);
		}
	}

	public void start() {
		if (this.running) {
			throw new Error("Already running");
		} else {
			this.onStart();
			this.running = true;
		}
	}
}
