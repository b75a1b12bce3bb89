/*
 * A stack of navigation entries, held in a list whose last element is the top. push ignores an
 * item equal to the current top. pop removes the top and dispatches a PopEvent on changes carrying
 * the new top, or null once the stack is empty. clear and removeBottom change the list without any
 * event.
 */
package yo.activity;

import java.util.LinkedList;
import java.util.List;

import app.core.DebugLog;
import app.event.Signal;
import rs.lib.mp.x.Event;
import rs.lib.mp.util.SystemUtils;
import rs.lib.util.CommonUtils;

public class BackStack {

	private List<BackStackItem> items;

	public Signal changes;

	public BackStack() {
		items = new LinkedList<>();

		changes = new Signal<>();
	}

	public void clear() {
		SystemUtils.processQueue();
		DebugLog.logTagged("YoBackStack", "clear");
		items.clear();
	}

	public BackStackItem peek() {
		BackStackItem item = null;
		if (!items.isEmpty()) {
			item = items.get(items.size() - 1);
		}
		return item;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * Returns false and dispatches nothing on an empty stack.
	 */
	public boolean pop() {
		SystemUtils.processQueue();
		DebugLog.logFormattedTagged("YoBackStack", "popItem: count=%d", items.size());
		boolean popped;
		if (items.isEmpty()) {
			popped = false;
		}
		else {
			items.remove(items.size() - 1);
			BackStackItem item = null;
			if (!items.isEmpty()) {
				item = items.get(items.size() - 1);
			}
			PopEvent event = new PopEvent(item);
			changes.dispatch(event);
			popped = true;
		}
		return popped;
	}

	public void push(BackStackItem item) {
		SystemUtils.processQueue();
		int size = items.size();
		DebugLog.logFormattedTagged("YoBackStack", "putItem: %s", item);
		if (!items.isEmpty()) {
			BackStackItem _item = items.get(items.size() - 1);
			// Pushing LocationItem("a") twice in a row keeps a single entry.
			if (_item.equals(item)) {
				return;
			}
		}
		items.add(item);
		DebugLog.logFormattedTagged("YoBackStack", "putItem: items before %d, after %d", size, items.size());
	}

	public void removeBottom() {
		DebugLog.logTagged("YoBackStack", "removeBottomItem");
		// Drops the oldest entry; on an empty list LinkedList throws IndexOutOfBoundsException.
		items.remove(0);
	}

	public static class BackStackItem {
		public String name;

		public BackStackItem(String name) {
			this.name = name;
		}

		@Override
		public boolean equals(Object v) {
			if (v == null) {
				return false;
			}
			if (this == v) {
				return true;
			}
			BackStackItem _v = (BackStackItem)v;//assume v not null as well

			// Base items are equal by name alone; subclasses add their own fields to the
			// comparison.
			return name.equals(_v.name);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static class PopEvent extends Event {
		public BackStackItem item;

		public PopEvent(BackStackItem item) {
			super(Event.Companion.getDefaultType());
			this.item = item;
		}
	}

	public static class LocationItem extends BackStackItem {
		public String locationId;

		public LocationItem(String locationId) {
			super("location");
			CommonUtils.throwIfNull(locationId, "locationId can't be null");
			this.locationId = locationId;
		}

		@Override
		public boolean equals(Object v) {
			if (!super.equals(v)) {
				return false;
			}
			if (!(v instanceof LocationItem)) {
				return false;
			}
			LocationItem _v = (LocationItem)v;

			return locationId.equals(_v.locationId);
		}

		@Override
		public String toString() {
			return super.toString() + String.format(", location=%s", locationId);
		}
	}
}
