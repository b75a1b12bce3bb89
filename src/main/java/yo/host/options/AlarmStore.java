/*
 * Keeps alarms and alarm instances as JSON objects in the app options, under the "alarmClock"
 * node. They sit in two maps keyed by decimal id strings, with counters "nextAlarmId" and
 * "nextAlarmInstanceId" that start at 1. Every public method wraps its work in a Task and hands it
 * to runTask. runTask runs the task on the controller thread and returns only after it finishes,
 * so callers on any thread get the result synchronously. Methods that change the JSON then
 * invalidate the write options, and RunAndSignal carries a posted task across threads and wakes
 * the waiting caller.
 */
package yo.host.options;

import android.os.ConditionVariable;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.SystemContext;

import app.json.JsonUtil;

import yo.lib.model.repository.Options;

public class AlarmStore {
	// Debug logging is turned off.
	private static void logDebug(String message) {
	}

	/**
	 * Takes the id from nextAlarmId (1 when absent), stores alarm under that id, then advances the
	 * counter; with an empty store the first alarm is stored as "1" and the counter becomes 2.
	 */
	public static long addAlarm(final JSONObject alarm) {
		Task<Long> task = new Task<Long>() {
			@Override
			public void run() {
				long id = JsonUtil.getLongOr(getAlarmNode(true), "nextAlarmId", 1L);
				JSONObject alarms = JsonUtil.getObjectOrCreate(getAlarmNode(true), "alarms", true);
				JsonUtil.putJson(alarms, Long.toString(id), alarm);
				JsonUtil.putLong(getAlarmNode(true), "nextAlarmId", id + 1);
				Options.getWrite().invalidate();
				result = id;
			}
		};
		runTask(task);
		return task.getResult();
	}

	public static long addAlarmInstance(final JSONObject alarmInstance) {
		Task<Long> task = new Task<Long>() {
			@Override
			public void run() {
				JSONObject node = getAlarmNode(true);
				long id = JsonUtil.getLongOr(node, "nextAlarmInstanceId", 1L);
				JSONObject alarms = JsonUtil.getObjectOrCreate(node, "alarm_instances", true);
				JsonUtil.putJson(alarms, Long.toString(id), alarmInstance);
				JsonUtil.putLong(node, "nextAlarmInstanceId", id + 1);
				Options.getWrite().invalidate();
				result = id;
			}
		};
		runTask(task);
		return task.getResult();
	}

	/**
	 * Returns 1 whatever happened, including when no alarm had that id.
	 */
	public static int removeAlarm(final long id) {
		Task task = new Task<Object>() {
			@Override
			public void run() {
				JsonUtil.remove(JsonUtil.getObjectOrCreate(getAlarmNode(true), "alarms", true), Long.toString(id));
				Options.getWrite().invalidate();
			}
		};
		runTask(task);
		return 1;
	}

	public static int removeAlarmInstance(final long id) {
		Task task = new Task<Object>() {
			@Override
			public void run() {
				JsonUtil.remove(JsonUtil.getObjectOrCreate(getAlarmNode(true), "alarm_instances", true), Long.toString(id));
				Options.getWrite().invalidate();
			}
		};
		runTask(task);
		return 1;
	}

	// Runs the task at once on the controller thread, otherwise posts it there and waits for it.
	private static void runTask(Task task) {
		// Without this check the controller thread would block on the signal while the task it
		// posted waits to run on that same thread; it also lets getAlarmNode, itself a task, run
		// inside other tasks.
		if (isOnTaskThread()) {
			task.run();
			return;
		}
		ConditionVariable signal = new ConditionVariable();
		SystemContext.requireInstance().controller.post(new RunAndSignal(task, signal));
		// Returns once RunAndSignal has run the task and opened the signal, so getResult then sees
		// the value that run stored.
		signal.block();
	}

	/**
	 * Reads without creating nodes and returns whatever is stored at "alarms/<id>"; the cast
	 * expects that entry to be a JSONObject.
	 */
	public static JSONObject getAlarm(final long id) {
		Task<JSONObject> task = new Task<JSONObject>() {
			@Override
			public void run() {
				logDebug("getAlarm: task started ...");
				JSONObject result = getAlarmNode(false);
				this.result = (JSONObject) JsonUtil.getValue(result, "alarms/" + Long.toString(id));
				logDebug("getAlarm: task finished");
			}
		};
		runTask(task);
		return task.getResult();
	}

	public static JSONObject getAlarmInstance(final long id) {
		Task<JSONObject> task = new Task<JSONObject>() {
			@Override
			public void run() {
				logDebug("getAlarmInstance: task started ...");
				JSONObject result = getAlarmNode(false);
				this.result = (JSONObject) JsonUtil.getValue(result, "alarm_instances/" + Long.toString(id));
				logDebug("getAlarmInstance: task finished");
			}
		};
		runTask(task);
		return task.getResult();
	}

	/**
	 * When create is true the node and list are created if missing and the options are invalidated;
	 * when false nothing is written.
	 */
	public static JSONArray getAlarmInstances(final boolean create) {
		Task<JSONArray> task = new Task<JSONArray>() {
			@Override
			public void run() {
				result = JsonUtil.getNames(getAlarmNode(create), "alarm_instances", create);
				if (create) {
					Options.getWrite().invalidate();
				}
			}
		};
		runTask(task);
		return task.getResult();
	}

	public static JSONArray getAlarms(final boolean create) {
		Task<JSONArray> task = new Task<JSONArray>() {
			@Override
			public void run() {
				result = JsonUtil.getNames(getAlarmNode(create), "alarms", create);
				if (create) {
					Options.getWrite().invalidate();
				}
			}
		};
		runTask(task);
		return task.getResult();
	}

	/**
	 * Reads the counter without advancing it, but goes through getAlarmNode(true), so it creates
	 * the node and invalidates the options just as a write does.
	 */
	public static long getNextAlarmId() {
		Task<Long> task = new Task<Long>() {
			@Override
			public void run() {
				result = JsonUtil.getLongOr(getAlarmNode(true), "nextAlarmId", 1L);
			}
		};
		runTask(task);
		return task.getResult();
	}

	public static long getNextAlarmInstanceId() {
		Task<Long> task = new Task<Long>() {
			@Override
			public void run() {
				result = JsonUtil.getLongOr(getAlarmNode(true), "nextAlarmInstanceId", 1L);
			}
		};
		runTask(task);
		return task.getResult();
	}

	/**
	 * Finds the "alarmClock" object in the options; with create true it asks for the options via
	 * geti(true), adds the node when missing and invalidates. Called from inside other tasks, it
	 * runs inline because they are already on the controller thread.
	 */
	private static JSONObject getAlarmNode(final boolean create) {
		Task<JSONObject> task = new Task<JSONObject>() {
			@Override
			public void run() {
				logDebug("getNode: task started ...");
				result = JsonUtil.getObjectOrCreate(Options.geti(create).getJson(), "alarmClock", create);
				if (create) {
					Options.getWrite().invalidate();
				}
				logDebug("getNode: task finished");
			}
		};
		runTask(task);
		return task.getResult();
	}

	private static boolean isOnTaskThread() {
		return SystemContext.requireInstance().controller.isCurrentThread();
	}

	/**
	 * Replaces the whole entry under id, adding one if absent, without touching nextAlarmId;
	 * returns 1 in every case.
	 */
	public static int updateAlarm(final long id, final JSONObject alarm) {
		Task task = new Task<JSONObject>() {
			@Override
			public void run() {
				JsonUtil.putJson(JsonUtil.getObjectOrCreate(getAlarmNode(true), "alarms", true), Long.toString(id), alarm);
				Options.getWrite().invalidate();
			}
		};
		runTask(task);
		return 1;
	}

	public static int updateAlarmInstance(final long id, final JSONObject alarmInstance) {
		Task task = new Task<Object>() {
			@Override
			public void run() {
				JsonUtil.putJson(JsonUtil.getObjectOrCreate(getAlarmNode(true), "alarm_instances", true), Long.toString(id), alarmInstance);
				Options.getWrite().invalidate();
			}
		};
		runTask(task);
		return 1;
	}

	/**
	 * Carries the value a task produces: run stores it in result, and the caller reads it with
	 * getResult after runTask returns.
	 */
	abstract static class Task <T> implements Runnable {
		protected T result;

		private Task() {
		}

		public T getResult() {
			return result;
		}
	}
}
