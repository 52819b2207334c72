/*
 * Runs tasks on a single thread that drains a concurrent deque in order from its head, passing
 * each task to a VWorkHandler if one was given, or to the overridable executeWork and cause
 * otherwise. start sets the loop flags and launches the thread. destory lets the loop finish the
 * queued tasks and then exit, while destoryNow ends it at the next loop check. Producers and the
 * loop thread coordinate through the waiting and waitable flags, so that a notify sent while the
 * thread is not yet blocked still keeps it from going to sleep.
 */
package v.common.unit.worker;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.LockSupport;

import v.common.unit.thread.VThread;

/**
 * 基于线程的循环
 */
public class VWorkerLoop<T> extends VThread implements VWorker<T> {
	private final ConcurrentLinkedDeque<T> tasks;
	private final VWorkHandler<T> handler;
	/***
	 * 是否初始化
	 */
	private boolean isInit;
	/***
	 * 是否正常执行
	 */
	private boolean running;
	/***
	 * 是否执行循环
	 */
	private boolean isLoop;

	/**
	 * True only while the loop thread is inside tasks.wait, so producers notify only when there is
	 * something to wake.
	 */
	private volatile boolean waiting;

	/**
	 * Cleared by a producer whose notify came too late; the loop's next deep wait then returns -1
	 * instead of blocking, and the -1 step sets it back.
	 */
	private volatile boolean waitable;

	public VWorkerLoop() {
		this(false);
	}

	public VWorkerLoop(VWorkHandler<T> handler) {
		this(handler, getThreadName(VWorkerLoop.class), false);
	}

	public VWorkerLoop(boolean daemon) {
		this(null, getThreadName(VWorkerLoop.class), daemon);
	}

	public VWorkerLoop(VWorkHandler<T> handler, boolean daemon) {
		this(handler, getThreadName(VWorkerLoop.class), daemon);
	}

	public VWorkerLoop(String threadName, boolean daemon) {
		this(null, threadName, daemon);
	}

	public VWorkerLoop(VWorkHandler<T> handler, String threadName, boolean daemon) {
		super(threadName, daemon);
		this.tasks = new ConcurrentLinkedDeque<>();
		this.handler = handler;
	}

	@Override
	public final synchronized void start() {
		// The flags are set before super.start so the new thread sees them. isInit becomes true
		// only here, which is what lets isDestory report true later.
		this.isLoop = true;
		this.running = true;
		this.isInit = true;
		this.waiting = false;
		this.waitable = true;
		super.start();
	}

	/**
	 * 是否初始化
	 * 
	 * @return true 初始化 false 否则
	 */
	@Override
	public final boolean isInit() {
		return isInit;
	}

	@Override
	public final boolean isDestory() {
		// Before start, isInit is false, so a loop that has never run is not counted as destroyed
		// and still accepts tasks.
		return isInit && !running;
	}

	/**
	 * 停止循环
	 */
	@Override
	public final void destory() {
		this.running = false;
	}

	/**
	 * 停止循环
	 */
	@Override
	public final void destoryNow() {
		destory();
		// With isLoop false the loop ends even if tasks remain; destory alone only makes it stop
		// once the deque is empty.
		this.isLoop = false;
	}

	/**
	 * 增加任务
	 * 
	 * @param task
	 *            任务
	 */
	@Override
	public final void execute(T task) {
		if (addLast(task)) {
			_notify();
		}
	}

	/**
	 * 增加任务
	 * 
	 * @param task
	 *            任务
	 */
	@Override
	public final void executeFirst(T task) {
		if (addFirst(task)) {
			_notify();
		}
	}

	private final boolean addLast(T task) {
		// After destory, new tasks are dropped and no notify happens. Before start they wait in the
		// deque for the loop.
		if (!isDestory()) {
			tasks.addLast(task);
			return true;
		} else {
			return false;
		}
	}

	private final boolean addFirst(T task) {
		if (!isDestory()) {
			tasks.addFirst(task);
			return true;
		} else {
			return false;
		}
	}

	private final void _notify() {
		// The state is checked again under the lock. If the thread stopped waiting in between,
		// clearing waitable makes its next deep wait return -1 so the new task is polled at once.
		if (waiting) {
			synchronized (tasks) {
				if (waiting) {
					tasks.notify();
				} else {
					waitable = false;
				}
			}
		}
	}

	/**
	 * The same ladder as the pool's: spin up to 2, yield up to 100, park 20 microseconds up to
	 * 200, then wait up to 10 ms unless waitable was cleared. A return of -1 leads to the next
	 * call restoring waitable and restarting at 0.
	 */
	private final int _wait(int spinState) {
		if (spinState > 200) {
			if (!waitable) {
				return -1;
			}
			synchronized (tasks) {
				if (waitable) {
					waiting = true;
					try {
						tasks.wait(10);
					} catch (InterruptedException e) {
					}
					waiting = false;
				} else {
					return -1;
				}
			}
		} else if (spinState > 100) {
			LockSupport.parkNanos(20000);
			if (!waitable) {
				return -1;
			}
		} else if (spinState > 2) {
			Thread.yield();
		} else if (spinState == -1) {
			waitable = true;
		}
		return spinState < Short.MAX_VALUE ? spinState + 1 : spinState;
	}

	@Override
	protected final void run0() {
		if (handler == null) {
			execute0(tasks);
		} else {
			execute1(tasks, handler);
		}
	}

	private final void execute0(ConcurrentLinkedDeque<T> deque) {
		T t = null;
		int spinState = 0;
		while (isLoop) {
			if ((t = deque.pollFirst()) != null) {
				spinState = 0;
				try {
					executeWork(t);
				} catch (Throwable e) {
					cause(t, e);
				}
				continue;
			} else if (!running) {
				break;
			}
			spinState = _wait(spinState);
		}
	}

	/**
	 * Unlike execute0, this always passes 25 to _wait, so an idle handler loop only yields on each
	 * pass and never parks or blocks.
	 */
	private final void execute1(ConcurrentLinkedDeque<T> deque, VWorkHandler<T> handler) {
		T t = null;
		while (isLoop) {
			if ((t = deque.pollFirst()) != null) {
				try {
					handler.executeWork(t);
				} catch (Throwable e) {
					handler.cause(t, e);
				}
				continue;
			} else if (!running) {
				break;
			}
			_wait(25);
		}
	}

	/**
	 * 任务处理
	 * 
	 * @param task
	 *            任务
	 */
	protected void executeWork(T task) {
	}

	/**
	 * 处理异常
	 * 
	 * @param task
	 *            任务
	 * @param e
	 *            异常
	 */
	protected void cause(T task, Throwable e) {
	}
}
