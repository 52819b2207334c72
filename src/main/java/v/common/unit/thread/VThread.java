/*
 * Thread whose name and daemon flag are fixed at construction and whose run() delegates to the
 * subclass's run0(). getThreadName appends a process-wide counter, giving for example "Foo-1",
 * then "Foo-2".
 */
package v.common.unit.thread;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named thread whose work is run0().
 */
public abstract class VThread extends Thread {

    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();

    public static String getThreadName(Class<?> clazz) {
        return clazz.getSimpleName() + "-" + THREAD_NUMBER.incrementAndGet();
    }

    public VThread(String name, boolean daemon) {
        super(name);
        setDaemon(daemon);
    }

    @Override
    public void run() {
        run0();
    }

    protected abstract void run0();
}
