/*
 * Runs a set of child tasks as one task. Children added in parallel mode go straight into the
 * active pool. Successive children wait in a queue, and a queued task moves into the pool only
 * when the pool is empty. Every public add is posted to this task's thread controller, and a child
 * on another thread is wrapped in a DeferredTask first. Each pooled child gets start, progress,
 * label, error and finish listeners; on finish it leaves the pool and validatePool either pulls
 * the next queued task or calls done(). On start, pooled children are started one per deferrer
 * turn, and progress and label are recomputed from the pool after each change.
 */
package rs.lib.mp.task

import rs.lib.mp.Crashlytics
import rs.lib.mp.Flags
import rs.lib.mp.Log2
import rs.lib.mp.PlatformUtils
import rs.lib.mp.x.Event
import rs.lib.mp.x.EventListener
import app.event.Signal
import rs.lib.mp.util.UrlProcessor

/**
 * Composite task.
 * Has pool of tasks that run either in parallel, or successively.
 * Composite task finishes when all child tasks finish.
 * A child task error leads to whole composite task error completion.
 */

open class CompositeTask(): Task2() {

	companion object {
		/**
		 * When true, addThreadSafe forces every child into successive mode, whatever mode the
		 * caller passed.
		 */
		@JvmField
		var DEBUG_ALL_SUCCESSIVE = false
	}
	/**
	 * Active children: each has the five child listeners attached, and these are the only tasks
	 * counted in progress and label.
	 */
	private var pool: MutableList<Task2> = ArrayList()
	/**
	 * Successive children waiting for the pool to become empty; they are never listened to until
	 * validatePool moves them into the pool.
	 */
	private var queue: MutableList<Task2> = ArrayList()

	/**
	 * How many tasks have finished. Where "finished" means also cancel"ed, or "error"-ed.
	 */
	private var finishedTaskCount: Int = 0

	// task data keyed by the task uin
	private var taskDataMap: HashMap<Int, HashMap<String, String>> = HashMap()

	/**
	 * Snapshot of the pool taken in doStart; processStartQueue drains it one task per deferrer
	 * post.
	 */
	private var startQueue: MutableList<Task2>? = null

	/**
	 * false by default.
	 * if set to true, a child task error does not finish the composite task,
	 * finished children are removed, and adding a task starts the composite task again.
	 */
	private var isWatcher = false

	/**
	 * Dispatched from startPoolTask, and only when a child is still running after start() returns.
	 */
	private val onNewTaskSignal = Signal<NewTaskEvent>()

	/**
	 * Must run on this task's thread controller; the public add posts to it before calling here.
	 */
	private fun addThreadSafe(task0: Task2?, skipError: Boolean, mode: String?) {
		var mode = mode
		if (DEBUG_ALL_SUCCESSIVE) {
			mode = "successive"
		}
		if (task0 == null) {
			Crashlytics.recordException(IllegalStateException("CompositeTask.add(), task missing, task"))
			return
		}
		 // An already finished task is dropped without any report, unlike a null task or a bad
		 // mode.
		 if (task0.isFinished) {
			return
		}
		val task: Task2
		task = task0
		if (mode == null) {
			mode = "successive"
		}
		if (!(mode == "successive") && !(mode == "parallel")) {
			Crashlytics.recordException(IllegalStateException("CompositeTask.add(), unexpected mode: \"" + mode + "\", task is not added."))
			return
		}
		// The child is registered with addChild before pool or queue placement, so it stays a
		// child even when it only waits in the queue.
		this.addChild(task)
		val data = HashMap<String, String>()
		if (skipError) {
			data.put("skipError", "skipError")
		}
		// The map entry must exist before the child can finish, because onChildFinish throws when
		// it finds no data for the uin.
		this.taskDataMap[task.uin] = data
		val ignoreChaining = mode == "parallel"
		// A task that is already running joins the pool even in successive mode, since it cannot
		// wait in the queue.
		if (task.isRunning || ignoreChaining) {
			// start parallel task immediately
			if (this.pool.indexOf(task) != -1) {
				Crashlytics.setString("", task.toString())
				Crashlytics.setString("this", this.toString())
				Crashlytics.recordException(IllegalStateException("CompositeTask.add(), task is added to the pool for the second time"))
			}
			this.addToPool(task)
		} else if (mode == "successive") {
			// Because the queue drains only when the pool is empty, a successive task also waits
			// for every parallel task already in the pool.
			if (this.pool.size == 0) {
				// start first successive task immediately
				this.addToPool(task)
			} else {
				this.queue.add(task)
			}
		}
		this.updateProgress()
		this.updateLabel()
		// A watcher restarts itself on the first add after it has finished or stopped, clearing
		// isFinished so start() can run again.
		if (this.isWatcher && !this.isRunning) {
			if (this.isFinished) {
				this.isFinished = false
			}
			this.start()
		}

		// Calls done() at once if the pool ended up empty, for example when addToPool skipped the
		// task.
		this.validatePool()
	}

	fun add(task: Task2) {
		// Both shorter overloads end in parallel mode.
		add(task, false)
	}

	fun add(task: Task2, skipError: Boolean = false) {
		add(task, skipError, "parallel")
	}

	/**
	 * Adds a child in the given thread mode ("successive" or "parallel"). With inheritThread the
	 * child takes this task's thread controller, so it runs on this task's thread rather than being
	 * switched to its own.
	 */
	fun add(task: Task2, skipError: Boolean = false, thread: String?, inheritThread: Boolean) {
		if (inheritThread) task.threadController = threadController
		add(task, skipError, thread)
	}

	/**
	 * Runs the real work later on this task's thread, so the checks below see the state at that
	 * moment and not at the time of the call.
	 */
	fun add(inputTask: Task2, skipError: Boolean, mode: String?) {
		threadController.postAsync {
			// A watcher may still accept children after finishing, because addThreadSafe restarts
			// it.
			if (isFinished && !isWatcher) {
				Crashlytics.setString("this", this.toString())
				Crashlytics.recordException(IllegalStateException("CompositeTask is already finished"))
				return@postAsync
			}

			if (isDisposed) return@postAsync

			// A child bound to another thread is wrapped, and the wrapper, not the original task,
			// becomes the child that is listened to and counted.
			if (!inputTask.threadController.isCurrentThread()) {
				val deferred = DeferredTask(inputTask, "CompositeTask.threadSwitch for " + inputTask.name)
				// The composite never starts children in watcher mode (see addToPool and
				// processStartQueue), so the wrapper is started here instead.
				if (isWatcher) {
					deferred.shouldBuildTarget = false
					deferred.start()
				}
				addThreadSafe(deferred, skipError, mode);
			}
			else {
				addThreadSafe(inputTask, skipError, mode)
			}
		}
	}

	/**
	 * Marks composite task as a watcher.
	 */
	fun setWatcher(isWatcher: Boolean) {
		this.isWatcher = isWatcher
	}

	private var isDebugChildTracking = false
	/**
	 * Stored as a property so that the lambda can post itself back to the deferrer until the
	 * snapshot is empty.
	 */
	private lateinit var processStartQueue: () -> Unit

	init {
		processStartQueue = {
			val startQueue = this.startQueue
			if (startQueue == null) {
				// do nothing
			} else if (startQueue.size == 0) {
				// do nothing
			} else {
				val task = startQueue.removeAt(0)
				// A watcher's children are not started here, and a child already started by
				// someone else is skipped.
				if (!isWatcher && !task.isRunning && !task.isFinished) {
					this.startPoolTask(task)
				}
				// Starting a child can finish this task, for example through a synchronous error,
				// and then the rest of the snapshot is abandoned.
				if (this.isFinished) {
					// do nothing
				} else {
					// The pool is validated only after every snapshot task has had its start()
					// call, so done() cannot fire part-way through.
					if (startQueue.size == 0) {
						// finish later. we actually start all tasks in the pool first.
						this.validatePool()
					} else {
						if (this.isFinished) {
							// do nothing
						} else {
							checkNotNull(PlatformUtils.getDefaultFactory()).getDeferrer().post(processStartQueue)
						}
					}
				}
			}
		}
	}

	override fun toString(): String {
		var s = "CompositeTask, name=" + this.name
		if (pool.size == 0) {
			s += ", no children";
		} else {
			for (task in pool) {
				// Each child's text is passed through UrlProcessor before it is appended.
				s += UrlProcessor.instance.process("\nchild=" + task)
			}
		}
		return s
	}


	/**
	 * Hook run by doStart with isInitializing set; children added here join the pool without being
	 * started, and they are started later through the start snapshot.
	 */
	protected open fun doInit() {

	}

	/**
	 * The method is invoked if one of the child tasks is finished
	 */
	open fun doChildFinish() {

	}

	protected override fun doCancel() {
		// Listeners are removed before cancel(), so onChildFinish does not run for these children.
		// The pool is swapped for a new list first, so callbacks cannot change the list being
		// iterated.
		if (this.pool.size != 0) {
			val t = this.pool
			this.pool = ArrayList()
			for (task in t) {
				this.removeActiveTaskListeners(task)
				task.cancel()
			}
		}
		// Queued tasks are dropped without being cancelled or started.
		this.queue = ArrayList()
	}

	protected override fun doDispose() {
		this.pool.clear()
		this.queue.clear()
		this.taskDataMap.clear()
		super.doDispose()
	}

	protected override fun doFinish(e: TaskEvent) {
		threadController.prepare()
		// A successful finish is expected to leave the pool empty. Leftover children are cancelled
		// only when this task is ending by error or cancel.
		if (this.pool.size != 0) {
			if (this.error == null && !this.isCancelled) {
				Crashlytics.recordException( IllegalStateException("CompositeTask.doFinish(), successful finishing with running tasks"))
			} else {
				val t = this.pool
				this.pool = ArrayList()
				for (task in t) {
					this.removeActiveTaskListeners(task)
					task.cancel()
				}
			}
			if (this.pool.size != 0) {
				Crashlytics.recordException( IllegalStateException("CompositeTask.myPool.size() is not empty"))
			}
			this.queue = ArrayList()
		}
		updateProgress()
	}

	protected override fun doNeed(): Boolean {
		// Keeps this task needed while any child is active or queued.
		return this.isNeed || this.pool.size != 0 || this.queue.size != 0
	}

	protected override fun doStart() {
		if (isDisposed) {
			Crashlytics.setString("this", this.toString())
			Crashlytics.setString("name", name)
			Crashlytics.recordException( IllegalStateException("CompositeTask.doStart(), Task is already disposed"))
		}
		// Set around doInit so that addToPool does not start children added during it.
		isInitializing = true
		doInit()
		isInitializing = false
		// doInit may have finished this task already; both early returns avoid starting children
		// in that case.
		if (this.isFinished) return
		this.finishedTaskCount = 0
		updateProgress()
		this.updateLabel()
		if (this.isFinished) return
		// With nothing to run, the task completes at once.
		if (this.pool.size == 0 && this.queue.size == 0) {
			done()
			return
		}
		// Only pooled tasks are snapshotted; queued tasks reach the pool later through
		// validatePool.
		val startQueue = MutableList<Task2>(this.pool.size) { index -> pool[index] }
		this.startQueue = startQueue
		processStartQueue()
	}

	fun remove(task: Task2) {
		// Unlike the checks elsewhere, this one throws rather than only recording an exception.
		if (isDisposed) throw IllegalStateException("the task is disposed, task=$this")
		removeChild(task)
		taskDataMap.remove(task.uin)
		// Listeners are removed only when the task was actually in the pool.
		if (pool.remove(task)) {
			removeActiveTaskListeners(task)
		}
		// Both checks only record a report; a queued task stays in the queue after remove().
		if (pool.contains(task)) {
			Crashlytics.recordException(IllegalStateException("Pool contains task, this=$this, task=$task"))
		}
		if (queue.contains(task)) {
			Crashlytics.recordException(IllegalStateException("Queue contains task, this=$this, task=$task"))
		}
	}

	private var isInitializing = false

	private val onChildStart = EventListener<Event> { e: Event? ->
		val task = (e as TaskEvent).getTask()
		if (this.pool.indexOf(task) == -1) {
			Crashlytics.recordException(IllegalStateException("Task started, but it does not belong to myPool"))
		}
	}

	private val onChildProgress = EventListener<Event> l@{ e: Event? ->
		if (!Flags.extraFlag && threadController.isDisposed()) {
			return@l
		}
		threadController.postAsync {
			if (this.isDisposed) {
				Crashlytics.recordException(IllegalStateException("CompositeTask.onChildProgress(), task has been disposed already"))
				return@postAsync
			}
			this.updateProgress()
		}
		Unit
	}

	private val onChildLabelChange = EventListener<Event> { e: Event? ->
		threadController.postAsync {
			this.updateLabel()
		}
		Unit
	}

	private val onChildError = EventListener<Event> l@{ e: Event? ->
		e as TaskEvent
		val task = e.getTask()
		val data = this.taskDataMap[task.uin]
		if (data == null) {
			Crashlytics.recordException(IllegalStateException("CompositeTask.onChildError(), data is null, task=$task"))
		} else {
			// The error is swallowed only when the child was added with skipError and really has
			// an error; otherwise it is forwarded to this task's listeners.
			if (task.error == null || !data.containsKey("skipError")) {
				// the error is not skipped
			} else {
				// ignore
				return@l
			}
		}

		// Keeps the child's error event pending until finishAsyncResponse is posted back to the
		// child's thread.
		e.pendingAsyncResponseCount++
		threadController.postAsync {
			// create task's error event
			val event = TaskEvent(TaskEvent.getErrorName())
			event.target = this
			// The composite takes the child's error as its own before dispatching its own error
			// event.
			this.error = task.error
			this.errorEvent = event
			// After this task's error event is dispatched, the dispatched state is copied onto the
			// child's event on the child's own thread, and the child's event then finishes its
			// pending response.
			event.dispatchRunnable = object : rs.lib.mp.Task2 {
				override fun run() {
					val isDispatched = event.isDispatched()
					// pass the dispatch state back to the child's event on the child's thread
					task.threadController.postAsync {
						if (isDispatched) {
							e.markDispatched()
						}
						e.finishAsyncResponse()
					};
				}
			}
			event.callback = object : TaskEvent.Callback2 {
				override fun onResult (isError: Boolean, isFinal: Boolean) {
					// When a listener reports isError, the composite's error is reset to null. The
					// result is then forwarded to the child's own callback on the child's thread.
					if (isError) {
						error = null
					}
					task.threadController.postAsync {
						checkNotNull(e.callback).onResult(isError, isFinal)
					}
				}
			}
			this.onErrorSignal.dispatch(event)
			Unit
		}
		Unit
	}

	private val onChildFinish = EventListener<Event> { e: Event? ->
		val task = (e as TaskEvent).getTask()
		threadController.postAsync {
			// Listeners are removed first, so a late event from this child has no further effect
			// on the composite.
			this.removeActiveTaskListeners(task)
			if (this.isWatcher) {
				this.removeChild(task)
			}

			if (this.isDisposed) {
				Crashlytics.recordException(IllegalStateException("CompositeTask.onChildFinish(), task has been disposed already"))
				return@postAsync
			}

			val data = this.taskDataMap.get(task.uin)
			// The entry is removed before the pool check, so a finish event arriving after cancel
			// or dispose still cleans up the map.
			this.taskDataMap.remove(task.uin)
			val taskIndex: Int
            taskIndex = this.pool.indexOf(task)
			if (taskIndex == -1) {
				// After doCancel or doFinish has emptied the pool, a child's finish is expected
				// and is not reported.
				if (this.isFinished) {
					// skip
				}
				else {
					Crashlytics.setString("task.name", task.name)
					Crashlytics.setString("name", this.name)
					Crashlytics.setBool("cancelled", this.isCancelled)
					Crashlytics.setBool("this.disposed", this.isDisposed)
					Crashlytics.recordException(IllegalStateException("CompositeTask.onChildFinish(), task not found in pool"))
				}
				return@postAsync
			}

			this.pool.removeAt(taskIndex)
			// finishedTaskCount counts every child that leaves the pool here, whether it finished,
			// failed or was cancelled.
			this.finishedTaskCount++
			if (this.isCancelled) {
				return@postAsync
			}

			val error = task.error

			if (data != null) {
				// A child's error fails the whole composite unless the child was added with
				// skipError or this task is a watcher.
				if (!data.containsKey("skipError") && !this.isWatcher && error != null) {
					this.errorFinish(error)
					return@postAsync
				}
				this.validatePool()
				this.doChildFinish()
				return@postAsync
			}

			Crashlytics.setString("task.name", this.name)
			Crashlytics.setString("childTask.name", task.name)
			Crashlytics.setInt("childTask.hashCode", task.hashCode())
			Crashlytics.setInt("childTask.uin", task.uin)
			// Reached only when no data was stored for the child's uin, which addThreadSafe always
			// does; this throws on the composite's thread.
			throw IllegalStateException("data is null")
		}
		Unit
	}

    private fun addActiveTaskListeners(task: Task2) {
        task.onStartSignal.addListener(this.onChildStart)
        task.onProgressSignal.addListener(this.onChildProgress)
        task.onLabelChangeSignal.addListener(this.onChildLabelChange)
        task.onErrorSignal.addListener(this.onChildError)
		task.onFinishSignal.addListener(this.onChildFinish)
	}


	private fun addToPool(task: Task2) {
        this.threadController.prepare()
        if (this.isDebugChildTracking) {
            Log2.info("addToPool(), task=${task}, this=${this}")
        }
		// A finished task would never send a finish event, so adding it would keep the pool
		// non-empty forever.
		if (task.isFinished) {
			Crashlytics.recordException(IllegalStateException("task is finished: " + task + ", skipped"));
			return;
		}
		this.pool.add(task)
        this.addActiveTaskListeners(task)
        // Children are started here only while this task runs. While doInit runs they are left for
        // processStartQueue, and in watcher mode they are left to whoever started them.
        if (this.isRunning && !this.isWatcher && !task.isRunning && !this.isInitializing) {
            startPoolTask(task)
        }
        updateProgress()
	}

    private fun removeActiveTaskListeners(task: Task2) {
        task.onStartSignal.removeListener(this.onChildStart)
        task.onProgressSignal.removeListener(this.onChildProgress)
        task.onLabelChangeSignal.removeListener(this.onChildLabelChange)
        task.onErrorSignal.removeListener(this.onChildError)
		task.onFinishSignal.removeListener(this.onChildFinish)
    }

    private fun startPoolTask(task: Task2) {
        task.start()
        if (task.isRunning) {
            onNewTaskSignal.dispatch(NewTaskEvent(task))
        }
    }

    /**
     * Takes the first non-null child label in pool order. If every child label is null, the
     * previous label is kept; it is cleared only when the pool is empty.
     */
    private fun updateLabel() {
        if (this.pool.size == 0) {
            this.label = null
        } else {
            for (task in this.pool) {
				val label = task.label
				if (label != null) {
                    this.label = label
                    break
                }
            }
        }
    }

    /**
     * Sums units and totalUnits over pooled children with valid progress. Finished children have
     * left the pool, so their work stops counting: with A at 3 of 10, B at 5 of 20 and C with 0
     * totalUnits, the result is progress(8, 30).
     */
    private fun updateProgress() {
        if (this.pool.size == 0) {
            this.progress(0, 0)
        } else {
            var units: Int = 0
            var totalUnits: Int = 0
            for (task in this.pool) {
                // Children with NaN units or zero totalUnits are left out of both sums.
                if (!(task.units.toFloat().isNaN()) && task.totalUnits != 0) {
                    // The running sum is converted to Int after each addition, so fractional units
                    // are dropped.
                    units = (units + task.units).toInt()
                    totalUnits = totalUnits + task.totalUnits
                }
            }
            this.progress(units, totalUnits)
        }
    }

    private fun validatePool() {
        this.threadController.prepare()

        // Does nothing while any child is active. Otherwise it promotes one queued task, or
        // finishes when none is left.
        if (this.pool.size == 0) {
            var task:Task2? = null
            while (this.queue.size != 0) {
                val t = this.queue.removeAt(0)
                // Stale queued tasks are removed as children; the loop keeps going until it finds
                // a startable task.
                if (t.isFinished || t.isCancelled) {
                    this.remove(t)
                } else {
                    task = t
                    break;
                }
            }
            if (task == null) {
                if (this.isFinished) {
                    // do nothing
                } else {
                    // Completion for a non-watcher happens here, once the pool and the queue are
                    // both empty.
                    this.done()
                }
            } else {
                if (this.pool.indexOf(task) != -1) {
                    Crashlytics.recordException(IllegalStateException("CompositeTask, task is added to the pool for the second time"))
                }
                // While cancelled, the task just taken from the queue is neither pooled nor put
                // back.
                if (this.isCancelled) {
                    Crashlytics.recordException(IllegalStateException("TEMPORARY. CompositeTask cancelled. Do not start next task."))
                } else {
                    this.addToPool(task)
                }
            }
        } else {
            // do nothing
        }
    }

}
