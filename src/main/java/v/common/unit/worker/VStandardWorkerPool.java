/*
 * Runs queued work items on a growing and shrinking set of daemon-capable worker threads that all
 * poll one shared deque. execute and executeFirst push a task, bump the workSize counter and,
 * depending on the count before the push, either wake or create a worker or add one when the
 * backlog passes a threshold. Each Worker loop pops and runs tasks through the handler, then backs
 * off by spinning, yielding, parking and finally waiting on the deque's monitor. The deque doubles
 * as the lock for worker-count changes and for waits, and the waitable counter lets producers cut
 * waits short. Workers idle for longer than idleTime retire until only minIdle remain.
 */
package v.common.unit.worker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import v.Destoryable;
import v.common.unit.thread.VThread;

/**
 * 工作线程池
 */
public class VStandardWorkerPool<W> extends VWorkerAbsPool<W> {

    /**
     * Bounds in milliseconds that the constructor clamps idleMillis into; the upper one is
     * 24*60*60*1000 = 86,400,000.
     */
    public static final long MIN_IDLE_TIME = 100;
    public static final long MAX_IDLE_TIME = 24 * 60 * 60 * 1000;

    /**
     * The threshold grows with the square of the worker count: with factor 8, one worker allows 8
     * pending tasks, two allow 32 and three allow 72 before another worker is added.
     */
    private static final int caculateThreshold(int workerSize, int workerTaskFactor) {
        return workerSize * workerSize * workerTaskFactor;
    }

    protected final int minIdle;
    protected final int maxTotal;
    protected final long idleTime;
    protected final int workerTaskFactor;

    /**
     * Both counters change in addWorker, handleIdleWorker and destoryNow0; the growth and shrink
     * paths change them while holding the queue monitor.
     */
    protected int incWorkerId;
    protected int workerSize;
    protected final ConcurrentLinkedQueue<Worker> workers;
    /**
     * Mirrors the number of pending tasks so producers can read the backlog without walking the
     * deque; it rises after each push and falls only when popWork actually gets an item.
     */
    protected final AtomicInteger workSize;

    protected final ConcurrentLinkedDeque<W> queue;
    protected final boolean daemon;

    protected int taskThreshold;
    /**
     * A wake-up credit set to 16 by checkWorkers and _notifyAll. While it is positive, a worker
     * deep in back-off returns -1 from _wait instead of blocking, and each pass through the -1
     * branch uses up one unit.
     */
    protected volatile int waitable;

    public VStandardWorkerPool(VWorkHandler<W> handler, int minIdleCount, int maxTotalCount) {
        // Defaults: 3000 ms idle time and no threads started up front.
        this(handler, minIdleCount, maxTotalCount, 3000);
    }

    public VStandardWorkerPool(VWorkHandler<W> handler, int minIdleCount, int maxTotalCount, long idleMillis) {
        this(handler, 0, minIdleCount, maxTotalCount, idleMillis);
    }

    public VStandardWorkerPool(VWorkHandler<W> handler, int initSize, int minIdleCount, int maxTotalCount, long idleMillis) {
        // Defaults: 8 pending tasks per worker squared and daemon threads.
        this(handler, initSize, minIdleCount, maxTotalCount, idleMillis, 8, true);
    }

    public VStandardWorkerPool(VWorkHandler<W> handler, int initSize, int minIdleCount, int maxTotalCount, long idleMillis, int workerTaskFactor, boolean daemon) {
        super(handler);
        // Clamping examples: minIdleCount -1 gives 0, maxTotalCount 2 with minIdle 4 gives 4,
        // idleMillis 50 gives 100 and a factor of 0 gives 1.
        this.minIdle = minIdleCount > 0 ? minIdleCount : 0;
        this.maxTotal = maxTotalCount > this.minIdle ? maxTotalCount : this.minIdle;
        this.idleTime = idleMillis > MIN_IDLE_TIME ? (idleMillis < MAX_IDLE_TIME ? idleMillis : MAX_IDLE_TIME) : MIN_IDLE_TIME;
        this.workerTaskFactor = workerTaskFactor > 0 ? workerTaskFactor : 1;
        this.incWorkerId = 0;
        this.workerSize = 0;
        this.workers = new ConcurrentLinkedQueue<>();
        this.workSize = new AtomicInteger(0);
        this.queue = new ConcurrentLinkedDeque<W>();
        this.waitable = 0;
        this.daemon = daemon;
        // With initSize 0 no worker exists and taskThreshold stays 0, so the first execute sees a
        // prior count of 0 and checkWorkers creates the first worker.
        init(initSize);
    }

    private void init(int initSize) {
        // Every worker is created before any is started, so workerSize and taskThreshold are final
        // before any thread begins polling.
        List<Worker> workers = new LinkedList<Worker>();
        for (int index = 0; index < initSize; index++) {
            workers.add(addWorker());
        }
        for (Worker worker : workers) {
            worker.start();
        }
    }

    @Override
    protected void destoryNow0() {
        // The workers are copied first because each Worker removes itself from the live queue when
        // its loop ends. The notifyAll then wakes blocked workers so they see their cleared
        // running flag.
        List<Worker> workers = new ArrayList<>(this.workers);
        for (Worker worker : workers) {
            worker.destory();
        }
        this.workerSize = 0;
        _notifyAll();
    }

    @Override
    public void execute(W work) {
        if (destory)
            return;
        // addWork returns the count before this task was added. A result of 0 means the queue was
        // empty, so a worker is created if none exist, or a waiting one is woken.
        int workSize = addWork(work);
        if (workSize < 1) {
            checkWorkers();
        } else {
            checkWorkSize(workSize);
        }
    }

    @Override
    public void executeFirst(W work) {
        if (destory)
            return;
        // Same as execute, except the task goes to the head of the deque, so it is the next one
        // polled.
        int workSize = addWorkFirst(work);
        if (workSize < 1) {
            checkWorkers();
        } else {
            checkWorkSize(workSize);
        }
    }

    public int workerSize() {
        return this.workerSize;
    }

    public int workSize() {
        return this.workSize.get();
    }

    private final void checkWorkers() {
        // Runs under the queue monitor so that creating the first worker cannot race with
        // handleIdleWorker lowering workerSize.
        synchronized (queue) {
            if (this.workerSize == 0) {
                addWorker().start();
            } else {
                waitable = 16;
                queue.notify();
            }
        }
    }

    private final void checkWorkSize(int workSize) {
        // Trace with two workers and factor 8: the threshold is 32, so a push that finds 33 tasks
        // already waiting adds a third worker, and the threshold becomes 72. The check is repeated
        // under the lock with the current count so that concurrent producers add only one worker
        // for the same backlog.
        if (workSize > this.taskThreshold && this.workerSize < this.maxTotal) {
            synchronized (queue) {
                // 双重判断
                if (this.workSize.get() > this.taskThreshold && this.workerSize < this.maxTotal) {
                    addWorker().start();
                }
            }
        }
    }

    private final int addWorkFirst(W work) {
        this.queue.addFirst(work);
        return this.workSize.getAndIncrement();
    }

    private final int addWork(W work) {
        this.queue.add(work);
        return this.workSize.getAndIncrement();
    }

    private final W popWork() {
        W w = this.queue.poll();
        if (w != null) {
            this.workSize.decrementAndGet();
        }
        return w;
    }

    private final Worker addWorker() {
        // Only the constructor or code holding the queue monitor calls this; incWorkerId only
        // grows, so a retired worker's name is never given out again.
        Worker worker = new Worker(this, getWorkerName(incWorkerId++), daemon);
        this.workers.add(worker);
        this.workerSize++;
        this.taskThreshold = caculateThreshold(this.workerSize, this.workerTaskFactor);
        return worker;
    }

    /**
     * A worker is retired only while more than minIdle remain and the queue is empty. Rechecking
     * running under the lock keeps the same worker from being counted down twice, and a task added
     * after the empty check finds the lowered workerSize in checkWorkers. It leaves the workers
     * queue only when its loop ends.
     */
    private final void handleIdleWorker(Worker worker) {
        // An unlocked early check that skips taking the monitor in the common case where the pool
        // is already at minIdle.
        if (this.workerSize > this.minIdle) {
            synchronized (queue) {
                if (this.workerSize > this.minIdle && worker.running && this.queue.isEmpty()) {
                    this.workerSize--;
                    this.taskThreshold = caculateThreshold(this.workerSize, this.workerTaskFactor);
                    worker.destory();
                }
            }
        }
    }

    private final void removeWorker(Worker worker) {
        // Called by the worker's own thread after its loop has ended, not by the code that asks it
        // to stop.
        this.workers.remove(worker);
    }

    /**
     * Back-off ladder keyed on consecutive empty polls: up to 2 it only counts up, from 3 to 100
     * it yields, from 101 to 200 it parks for 20 microseconds, and above 200 it waits up to 10 ms
     * on the monitor. Returning -1 makes the next call take the -1 branch, which spends one
     * waitable unit and restarts the ladder at 0. The count stops rising at Short.MAX_VALUE, so it
     * never overflows.
     */
    private final int _wait(int spinState) {
        if (spinState > 200) {
            if (waitable > 0) {
                return -1;
            }
            synchronized (queue) {
                if (waitable <= 0) {
                    try {
                        // The wait is bounded to 10 ms, so a worker still rechecks the deque and
                        // its idle time even when no notify arrives.
                        queue.wait(10);
                    } catch (InterruptedException e) {
                    }
                } else {
                    return -1;
                }
            }

        } else if (spinState > 100) {
            LockSupport.parkNanos(20000);
            if (waitable > 0) {
                return -1;
            }
        } else if (spinState > 2) {
            Thread.yield();
        } else if (spinState == -1) {
            waitable--;
        }
        return spinState < Short.MAX_VALUE ? spinState + 1 : spinState;
    }

    private final void _notifyAll() {
        synchronized (queue) {
            waitable = 16;
            queue.notifyAll();
        }
    }

    /**
     * One pool thread. Its running flag is the only per-worker stop signal, and it is cleared by
     * destory from handleIdleWorker or destoryNow0.
     */
    private static final class Worker extends VThread implements Destoryable {

        protected final VStandardWorkerPool pool;
        protected boolean running;

        public Worker(VStandardWorkerPool pool, String name, boolean daemon) {
            super(name, daemon);
            this.pool = pool;
            this.running = true;
        }

        /**
         * waitTime adds up only the time spent in blocking waits, and it is reset whenever the
         * worker drops back to lighter back-off. After idleTime is exceeded, 1000 is subtracted,
         * so retirement is retried about once per second of further waiting.
         */
        @Override
        protected void run0() {
            VStandardWorkerPool pool = this.pool;
            VWorkHandler handler = pool.handler;
            long waitTime = 0;
            int spinState = 0;
            long idleTime = pool.idleTime;
            Object work;
            while (running) {
                // A worker with running still true keeps taking tasks even after the pool is
                // destroyed, and it leaves only once the deque is empty.
                if ((work = pool.popWork()) != null) {
                    spinState = 0;
                    try {
                        handler.executeWork(work);
                    } catch (Throwable e) {
                        handler.cause(work, e);
                    }
                    continue;
                } else if (pool.destory) {
                    break;
                }
                // Trace with idleTime 3000: blocking waits add up until the total passes 3000,
                // retirement is tried, and the total drops to just over 2000. So the next attempt
                // comes after about 1000 ms more of waiting.
                if (spinState > 200) {
                    long t1 = System.currentTimeMillis();
                    spinState = pool._wait(spinState);
                    waitTime += System.currentTimeMillis() - t1;
                    if (waitTime > idleTime) {
                        waitTime -= 1000;
                        pool.handleIdleWorker(this);
                    }
                } else {
                    waitTime = 0;
                    spinState = pool._wait(spinState);
                }
            }
            pool.removeWorker(this);
            // Prints the exiting thread's toString to standard output.
            System.out.println(this.toString());
        }

        @Override
        public void destory() {
            this.running = false;
        }

    }
}
