/*
 * Keeps holiday content in step with the stage day. Content is added when the day reports a
 * notable date and removed otherwise. The check runs on attach and on full or day changes, and the
 * content is removed on detach.
 */
package app.landscape.parts;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Представляет праздничное событие.
 */
public final class NotableDatePart extends LandscapePart {
	private boolean contentAdded;

	public NotableDatePart() {
		super();
	}

	/**
	 * Добавит или уберёт праздничный контент в зависимости от текущей даты.
	 */
	private final void updateContent() {
		boolean isNotableDate = getStageModel().getDay().isNotableDate(1);
		// Acting only when the state flips keeps repeated day updates from adding or removing
		// content twice.
		if (this.contentAdded != isNotableDate) {
			this.contentAdded = isNotableDate;
			if (isNotableDate) {
				addContent();
			} else {
				removeContent();
			}
		}

	}
	
	@Override
	protected void doAttach() {
		updateContent();

	}
	
	@Override
	protected void doDetach() {
		// Resetting the flag lets the next attach add the content again.
		if (this.contentAdded) {
			this.contentAdded = false;
			removeContent();
		}

	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) {
			updateContent();
		}
	}

	private final void addContent() {
	}

	private final void removeContent() {
	}
}
