/*
 * Registers two annotated classes with a resource manager and initializes it, so properties and
 * dependencies are filled in, then prints the wired results. It then squares five numbers on a
 * worker pool and upper-cases two strings on a worker loop before tearing everything down.
 * Property keys are grouped by prefix: "app." for Config and "db." for the connection builder. A
 * latch of five holds main until every pool work has printed, and join() holds it until the loop
 * has finished its queue.
 */
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import v.ObjBuilder;
import v.common.unit.worker.VStandardWorkerPool;
import v.common.unit.worker.VWorkHandler;
import v.common.unit.worker.VWorkerLoop;
import v.resource.HatchFactoryResourceMgr;
import v.resource.annotation.VBuilderResource;
import v.resource.annotation.VResource;
import v.resource.annotation.VResourceConfig;

/** A caller of the library: run with `java -cp target/classes example/Example.java` after `mvn -B test`. */
public class Example {

    /**
     * Priority 1 sorts ahead of Service's 2, so Config is set up first; its fields take the
     * app.name and app.threads values.
     */
    @VResource(value = "config", priority = 1)
    @VResourceConfig("app")
    public static class Config {
        String name;
        int threads;
    }

    public static class Conn {
        final String url;
        Conn(String url) { this.url = url; }
    }

    public static class ConnBuilder implements ObjBuilder<Conn> {
        String url;
        public Conn build() { return new Conn(url); }
    }

    @VResource(value = "service", priority = 2)
    public static class Service {
        @VResource("config") Config config;
        /**
         * Filled with what a ConnBuilder builds, the builder's url field being set from the db.url
         * key.
         */
        @VBuilderResource(value = ConnBuilder.class, propertisPackage = "db") Conn conn;
        public void init() { System.out.println("service init: conn " + conn.url); }
        public void destory() { System.out.println("service destroyed"); }
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("app.name", "demo");
        properties.setProperty("app.threads", "2");
        properties.setProperty("db.url", "jdbc:demo://localhost/test");
        HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(properties);
        // Service is registered before Config, which it depends on; init() resolves the order
        // itself.
        mgr.addCellResource(Service.class);
        mgr.addCellResource(Config.class);
        mgr.init();
        Config config = mgr.getResource("config");
        Service service = mgr.getResource(Service.class);
        System.out.println("config: name=" + config.name + ", threads=" + config.threads);
        System.out.println("service: config injected=" + (service.config == config) + ", conn.url=" + service.conn.url);

        CountDownLatch done = new CountDownLatch(5);
        // config.threads, which is 2 from app.threads, fills the position the pool tests use for
        // the maximum worker count.
        VStandardWorkerPool<Integer> pool = new VStandardWorkerPool<>(new VWorkHandler<Integer>() {
            public void executeWork(Integer n) { System.out.println("pool: " + n + "^2 = " + n * n); done.countDown(); }
            public void cause(Integer n, Throwable e) { e.printStackTrace(); }
        }, 0, 1, config.threads, 1000, 8, false);
        for (int n = 1; n <= 5; n++) {
            pool.execute(n);
        }
        done.await();
        pool.destory();

        VWorkerLoop<String> loop = new VWorkerLoop<String>() {
            protected void executeWork(String task) { System.out.println("loop: " + task.toUpperCase()); }
        };
        loop.start();
        loop.execute("first");
        loop.execute("second");
        // destory() lets the loop finish "first" and "second" before its thread ends, and join()
        // waits for that.
        loop.destory();
        loop.join();
        mgr.destory();
    }
}
