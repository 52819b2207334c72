/*
 * Exercises the worker loop in two ways: as a subclass overriding executeWork and cause, and
 * wrapped around the shared Recorder handler. The tests check that tasks run in submission order
 * and that executeFirst jumps the queue. They also check that a throwing task reaches cause(),
 * that destory() drains the queue before the thread ends, and that destoryNow() ends without
 * draining.
 */
package v.common.unit.worker;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import v.common.unit.worker.VStandardWorkerPoolTest.Recorder;

public class VWorkerLoopTest {

    @Test
    public void aSubclassRunsTasksInOrderAndDestoryDrainsThenEnds() throws Exception {
        final List<String> done = Collections.synchronizedList(new ArrayList<String>());
        VWorkerLoop<String> loop = new VWorkerLoop<String>() {
            @Override
            protected void executeWork(String task) {
                if (task.startsWith("fail")) {
                    throw new IllegalStateException(task);
                }
                done.add(task);
            }

            @Override
            protected void cause(String task, Throwable e) {
                done.add("cause " + task);
            }
        };
        // Queued before start() and expected to run first once the thread starts; the loop reports
        // not initialized until then.
        loop.execute("early");
        assertFalse(loop.isInit());
        assertFalse(loop.isDestory());
        loop.start();
        assertTrue(loop.isInit());
        loop.execute("a");
        loop.execute("fail");
        loop.execute("b");
        loop.destory();
        // Submitted after destory() and expected never to run, while the queue before it drains.
        loop.execute("late");
        assertTrue(loop.isInit());
        assertTrue(loop.isDestory());
        loop.join(10000);
        assertFalse(loop.isAlive());
        assertEquals(Arrays.asList("early", "a", "cause fail", "b"), done);
    }

    @Test
    public void aHandlerGetsTasksInOrderWithExecuteFirstJumpingTheQueue() throws Exception {
        Recorder r = new Recorder();
        VWorkerLoop<String> loop = new VWorkerLoop<>(r);
        loop.start();
        loop.execute("block");
        r.awaitStarted(1);
        loop.execute("a");
        loop.execute("fail");
        // The gate is still closed, so "first" is expected to overtake the queued "a" and "fail".
        loop.executeFirst("first");
        r.gate.countDown();
        loop.destory();
        loop.executeFirst("late");
        loop.join(10000);
        assertFalse(loop.isAlive());
        // "fail" goes to cause(), so it appears only in failed.
        assertEquals(Arrays.asList("block", "first", "a"), r.done);
        assertEquals(Arrays.asList("fail"), r.failed);
    }

    @Test
    public void destoryNowEndsWithoutDraining() throws Exception {
        Recorder r = new Recorder();
        VWorkerLoop<String> loop = new VWorkerLoop<>(r);
        loop.start();
        loop.execute("block");
        r.awaitStarted(1);
        loop.execute("a");
        // "a" is still queued behind the blocked work and is expected never to run.
        loop.destoryNow();
        r.gate.countDown();
        loop.join(10000);
        assertFalse(loop.isAlive());
        assertEquals(Arrays.asList("block"), r.done);
        assertTrue(loop.isDestory());
    }
}
