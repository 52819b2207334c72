/*
 * Exercises the standard worker pool through Recorder, a handler that logs each work, its thread
 * and any failure. Works named "block…" wait on a shared gate latch, so a test can fill the
 * workers and let the queue build up. Two semaphores count started and finished works, and each
 * wait gives up after ten seconds, so a stuck pool fails the test instead of hanging it.
 */
package v.common.unit.worker;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class VStandardWorkerPoolTest {

    /**
     * Records the works it is handed; a work named "block..." waits for the gate, one named
     * "fail..." throws.
     */
    static class Recorder implements VWorkHandler<String> {
        final List<String> done = Collections.synchronizedList(new ArrayList<String>());
        final List<String> failed = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Collects each distinct thread that ran a work, so tests can count the workers used and
         * join them.
         */
        final Set<Thread> threads = ConcurrentHashMap.newKeySet();
        /**
         * One countDown releases every blocked work at once.
         */
        final CountDownLatch gate = new CountDownLatch(1);
        final Semaphore started = new Semaphore(0);
        final Semaphore finished = new Semaphore(0);

        @Override
        public void executeWork(String work) {
            threads.add(Thread.currentThread());
            // Released before blocking, so a work held at the gate already counts as started.
            started.release();
            try {
                if (work.startsWith("block")) {
                    assertTrue(gate.await(10, TimeUnit.SECONDS));
                }
                if (work.startsWith("fail")) {
                    throw new IllegalStateException(work);
                }
                done.add(work);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } finally {
                // In finally, so failing works are also counted by awaitFinished.
                finished.release();
            }
        }

        @Override
        public void cause(String work, Throwable e) {
            failed.add(work);
        }

        void awaitStarted(int count) throws InterruptedException {
            assertTrue(started.tryAcquire(count, 10, TimeUnit.SECONDS));
        }

        void awaitFinished(int count) throws InterruptedException {
            assertTrue(finished.tryAcquire(count, 10, TimeUnit.SECONDS));
        }

        void joinThreads() throws InterruptedException {
            for (Thread t : threads) {
                t.join(10000);
                assertFalse(t.isAlive());
            }
        }

        int aliveThreads() {
            int alive = 0;
            for (Thread t : threads) {
                alive += t.isAlive() ? 1 : 0;
            }
            return alive;
        }
    }

    @Test
    public void worksReachTheHandlerAFailingWorkGoesToCauseAndDestoryDrainsTheQueue() throws Exception {
        Recorder r = new Recorder();
        // A pool built with 0 and 1 runs a single worker here, so after "block" occupies it every
        // later work queues.
        VStandardWorkerPool<String> pool = new VStandardWorkerPool<>(r, 0, 1);
        pool.execute("block");
        r.awaitStarted(1);
        pool.execute("a");
        pool.execute("fail");
        pool.execute("b");
        // "first" is expected to run ahead of the already queued "a", "fail" and "b".
        pool.executeFirst("first");
        pool.destory();
        // Submitted after destory(); the final assertions expect both late works to be dropped,
        // while the queue before them still drains.
        pool.execute("late");
        pool.executeFirst("late first");
        r.gate.countDown();
        r.joinThreads();
        // "fail" throws, so it lands in failed via cause() and not in done.
        assertEquals(Arrays.asList("block", "first", "a", "b"), r.done);
        assertEquals(Arrays.asList("fail"), r.failed);
    }

    @Test
    public void workersGrowPastTheThresholdUpToTheMaximumAndRetireDownToTheMinimum() throws Exception {
        Recorder r = new Recorder();
        // The same call elsewhere uses 3 as the maximum worker count; the 100 here matches the
        // idle retirement this test waits for, and true asks for daemon threads.
        VStandardWorkerPool<String> pool = new VStandardWorkerPool<>(r, 0, 1, 3, 100, 1, true);
        pool.execute("block0");
        r.awaitStarted(1);
        pool.execute("block1");
        pool.execute("block2");
        // With "block1" and "block2" waiting, the pool still has one worker; a third waiting work
        // brings a second.
        assertEquals(1, pool.workerSize());
        pool.execute("block3");
        assertEquals(2, pool.workerSize());
        for (int i = 4; i < 50; i++) {
            pool.execute("block" + i);
        }
        // The first started permit was taken already, so this waits for the second and third
        // workers each to start a work.
        r.awaitStarted(2);
        assertEquals(3, pool.workerSize());
        r.gate.countDown();
        r.awaitFinished(50);
        // Forty-nine waiting works still reach only three threads, the maximum.
        assertEquals(3, r.threads.size());
        // Polls for up to ten seconds until idle workers retire down to one.
        long deadline = System.currentTimeMillis() + 10000;
        while (r.aliveThreads() > 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(1, r.aliveThreads());
        // Waits well beyond the 100 used for idle retirement to check that the last worker is kept
        // as the minimum.
        Thread.sleep(500);
        assertEquals(1, r.aliveThreads());
        assertEquals(1, pool.workerSize());
        pool.destoryNow();
    }

    @Test
    public void initSizeWorkersStartAtOnceAsNonDaemonThreadsWhenAsked() throws Exception {
        Recorder r = new Recorder();
        // Two workers are created up front and false asks for non-daemon threads; both blocked
        // works starting together shows two run concurrently.
        VStandardWorkerPool<String> pool = new VStandardWorkerPool<>(r, 2, 0, 2, 1000, 8, false);
        pool.execute("block0");
        pool.execute("block1");
        r.awaitStarted(2);
        for (Thread t : r.threads) {
            assertFalse(t.isDaemon());
        }
        r.gate.countDown();
        // Non-daemon threads would otherwise outlive the test, so the pool is stopped and its
        // threads joined.
        pool.destoryNow();
        r.joinThreads();
    }

    @Test
    public void destoryNowStopsTheWorkersWithWorkLeftQueued() throws Exception {
        Recorder r = new Recorder();
        VStandardWorkerPool<String> pool = new VStandardWorkerPool<>(r, 0, 1);
        pool.execute("block");
        r.awaitStarted(1);
        pool.execute("a");
        pool.execute("b");
        pool.destoryNow();
        r.gate.countDown();
        r.joinThreads();
        assertEquals(Arrays.asList("block"), r.done);
        // destoryNow() left "a" and "b" in the queue, unrun.
        assertEquals(2, pool.workSize());
    }
}
