/*
 * Exercises the resource manager's registration, lookup, property mapping, injection,
 * initialization and teardown. Classes are registered with addCellResource and ready-made objects
 * with addResource. Each test inspects the result through the getters or through the enumeration
 * of status entries, which the list and find helpers drain. Test classes record init and destory
 * calls in the shared LOG, so the expected order of those calls can be asserted.
 */
package v.resource;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import v.Destoryable;
import v.Initializable;
import v.ObjBuilder;
import v.common.annotation.VIgnore;
import v.resource.annotation.VBuilderResource;
import v.resource.annotation.VResource;
import v.resource.annotation.VResourceConfig;

public class HatchFactoryResourceMgrTest {

    /**
     * Static and shared by every test class, so clearLog empties it before each test.
     */
    static final List<String> LOG = new ArrayList<>();

    @Before
    public void clearLog() {
        LOG.clear();
    }

    static class Repo {
    }

    /**
     * A subclass, so lookups by the supertype can find it too.
     */
    static class SubRepo extends Repo {
    }

    @Test
    public void readyMadeObjectsAreFoundByNameClassAndList() {
        HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(new Properties());
        Repo repo = new Repo();
        SubRepo sub = new SubRepo();
        mgr.addResource(repo);
        mgr.addResource("sub", sub);
        assertSame(sub, mgr.getResource("sub"));
        // Both objects are Repos, and the one registered first is returned.
        assertSame(repo, mgr.getResource(Repo.class));
        assertSame(sub, mgr.getResource(SubRepo.class));
        // Lists every assignable object in registration order; an unknown name gives null.
        assertEquals(Arrays.asList(repo, sub), mgr.getResources(Repo.class));
        assertNull(mgr.getResource("unknown"));
    }

    @VResource("server")
    @VResourceConfig("app")
    static class Server {
        int port;
        boolean enabled;
        String host;
        /**
         * Excluded from mapping, so app.secret is not applied.
         */
        @VIgnore
        String secret = "kept";
        String mode = "kept";
        /**
         * An injected field is left out of property mapping, so app.dep does not fill it.
         */
        @VResource("dep")
        String dep;

        /**
         * Adds 1000, so the expected 1080 proves the setter was used over the port field.
         */
        public void setPort(int port) {
            this.port = port + 1000;
        }

        /**
         * Ignored setter; with no field named label, app.label sets nothing and mode stays "kept".
         */
        @VIgnore
        public void setLabel(String label) {
            this.mode = label;
        }
    }

    @Test
    public void propertiesAreSetFromTheirPackageExceptIgnoredAndInjectedMembers() {
        Properties p = new Properties();
        p.setProperty("app.port", "80");
        p.setProperty("app.enabled", "true");
        p.setProperty("app.host", "example.org");
        p.setProperty("app.secret", "overwritten");
        p.setProperty("app.label", "overwritten");
        p.setProperty("app.dep", "overwritten");
        // Wrong prefix, so host keeps the "app." value.
        p.setProperty("other.host", "wrong");
        HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(p);
        mgr.addCellResource(Server.class);
        // Read from its status entry, as init() has not run; properties are already applied at
        // registration.
        Server s = (Server) find(mgr, "server").getResource();
        assertEquals(1080, s.port);
        assertTrue(s.enabled);
        assertEquals("example.org", s.host);
        assertEquals("kept", s.secret);
        assertEquals("kept", s.mode);
        assertNull(s.dep);
    }

    @VResource("consumer")
    static class Consumer {
        @VResource("named")
        Object byName;
        /**
         * No name given, so the field is matched by its type, Repo.
         */
        @VResource
        Repo byType;
        /**
         * A static field is injected as well.
         */
        @VResource("named")
        static Object staticDep;
    }

    @Test
    public void dependenciesAreInjectedByNameTypeAndIntoStaticFieldsWhateverTheOrder() {
        HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(new Properties());
        // Consumer is registered before both of its dependencies, and init() still fills them.
        mgr.addCellResource(Consumer.class);
        Object named = new Object();
        mgr.addResource("named", named);
        mgr.addCellResource(Repo.class);
        mgr.init();
        Consumer c = mgr.getResource("consumer");
        assertSame(named, c.byName);
        assertSame(mgr.getResource(Repo.class), c.byType);
        assertSame(named, Consumer.staticDep);
    }

    @VResource(value = "p1", priority = 1)
    static class P1 implements Initializable {
        public void init() {
            LOG.add("p1");
        }
    }

    @VResource(value = "p2", priority = 2)
    static class P2 {
        public void init() {
            LOG.add("p2");
        }
    }

    @VResource(value = "p3", priority = 3)
    static class P3 {
        public void init() {
            LOG.add("p3");
        }
    }

    @VResource(value = "p4", priority = 4)
    static class P4 {
        public void init() {
            LOG.add("p4");
        }
    }

    @Test
    public void initRunsInPriorityOrderLowestFirst() {
        HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(new Properties());
        // Registered out of priority order; the log must come out 1, 2, 3, 4.
        mgr.addCellResource(P1.class);
        mgr.addCellResource(P3.class);
        mgr.addCellResource(P2.class);
        mgr.addCellResource(P4.class);
        mgr.init();
        assertEquals(Arrays.asList("p1", "p2", "p3", "p4"), LOG);
    }

    @VResource("orphan")
    static class Orphan {
        /**
         * Never registered, so init() has to fail.
         */
        @VResource("missing")
        Object missing;
    }

    @VResource("failing")
    static class Failing {
        public void init() {
            throw new IllegalStateException("boom");
        }
    }

    @Test
    public void initFailsOnAMissingDependencyOrAFailingInitMethod() {
        HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(new Properties());
        mgr.addCellResource(Orphan.class);
        try {
            mgr.init();
            fail("a dependency that is never registered must make init() throw");
        } catch (RuntimeException expected) {
        }
        // The unresolved resource stays in EMBRYO status, and lookup by name gives null.
        assertEquals(VStatusResource.STATUS_EMBRYO, find(mgr, "orphan").getStatus());
        assertNull(mgr.getResource("orphan"));

        mgr = new HatchFactoryResourceMgr(new Properties());
        mgr.addCellResource(Failing.class);
        try {
            mgr.init();
            fail("an init method that throws must surface");
        } catch (RuntimeException expected) {
            // The exception thrown by init() is expected two causes down.
            assertTrue(expected.getCause().getCause() instanceof IllegalStateException);
        }
    }

    static class Conn {
        final String url;

        Conn(String url) {
            this.url = url;
        }
    }

    static class ConnBuilder implements ObjBuilder<Conn> {
        String url;
        /**
         * Injected into the builder before build(), so the URL carries "?user=sa".
         */
        @VResource("user")
        String user;

        public Conn build() {
            return new Conn(url + "?user=" + user);
        }
    }

    @VResource("dao")
    static class Dao {
        /**
         * Built with ConnBuilder, whose url comes from the "db." keys.
         */
        @VBuilderResource(value = ConnBuilder.class, propertisPackage = "db")
        Conn conn;
        /**
         * Built from the "db2." keys and also registered as "namedConn".
         */
        @VBuilderResource(value = ConnBuilder.class, name = "namedConn", propertisPackage = "db2")
        Conn namedConn;
    }

    @VResource("direct")
    @VResourceConfig("db")
    static class DirectBuilder implements ObjBuilder<Conn>, Destoryable {
        String url;

        public Conn build() {
            return new Conn(url);
        }

        public void destory() {
            LOG.add("direct builder destroyed");
        }
    }

    @Test
    public void builtObjectsAreInjectedAndLookedUp() {
        Properties p = new Properties();
        p.setProperty("db.url", "db://one");
        p.setProperty("db2.url", "db://two");
        HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(p);
        mgr.addCellResource(DirectBuilder.class);
        // The name gives the built Conn, not the builder, even before init().
        assertEquals("db://one", mgr.<Conn>getResource("direct").url);
        mgr.addCellResource(Dao.class);
        // Registered after Dao, which needs it through ConnBuilder.
        mgr.addResource("user", "sa");
        mgr.init();
        Dao dao = mgr.getResource("dao");
        assertEquals("db://one?user=sa", dao.conn.url);
        assertEquals("db://two?user=sa", dao.namedConn.url);
        assertSame(dao.namedConn, mgr.getResource("namedConn"));
        // By type, the Conn registered first, built by DirectBuilder, is returned.
        assertEquals("db://one", mgr.getResource(Conn.class).url);
        // Three Conns: DirectBuilder's, Dao's conn, and namedConn.
        assertEquals(3, mgr.getResources(Conn.class).size());
    }

    @VResource("swapped")
    static class Swappable {
    }

    @VResource("user2")
    static class UsesSwapped {
        @VResource("swapped")
        Swappable swappable;
    }

    static class Closing implements Destoryable {
        public void destory() {
            LOG.add("closing destroyed");
        }
    }

    static class ReflectiveClosing {
        public void destory() {
            LOG.add("reflective destroyed");
        }
    }

    @Test
    public void handlerHearsEachResourceMaySwapItAndHearsTeardownFirst() {
        final Swappable replacement = new Swappable();
        final List<String> heard = new ArrayList<>();
        VResourceHandler handler = new VResourceHandler() {
            public Object onResource(VResourceMgr mgr, VStatusResource0 resource) {
                heard.add(resource.getName());
                if ("swapped".equals(resource.getName())) {
                    try {
                        // A replacement that is not a Swappable has to be rejected.
                        resource.setResource(new Object());
                        fail("an object of another class must be refused");
                    } catch (RuntimeException expected) {
                    }
                    // The accepted replacement is what gets injected into UsesSwapped.
                    resource.setResource(replacement);
                }
                return null;
            }

            public void onDestory(VResourceMgr mgr) {
                LOG.add("onDestory");
            }
        };
        HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(handler, new Properties());
        mgr.addResource("closing", new Closing());
        mgr.addCellResource(UsesSwapped.class);
        mgr.addCellResource(Swappable.class);
        mgr.addCellResource(Dao.class);
        mgr.addResource("user", "sa");
        mgr.init();
        assertSame(replacement, mgr.<UsesSwapped>getResource("user2").swappable);
        assertTrue(heard.containsAll(Arrays.asList("swapped", "user2", "dao", "namedConn")));
        // Exactly five resources reach onResource, including at least the four names above.
        assertEquals(5, heard.size());
        mgr.destory();
        // onDestory runs before any resource's destory().
        assertEquals(Arrays.asList("onDestory", "closing destroyed"), LOG);
    }

    @VResource("usesClosing")
    static class UsesClosing {
        @VResource("closing")
        Closing closing;

        /**
         * Depends on "closing", so its teardown has to come before that of Closing.
         */
        public void destory() {
            LOG.add("usesClosing destroyed");
        }
    }

    @Test
    public void destoryTearsDownEveryLiveResourceDependentsFirst() {
        HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(new Properties());
        mgr.addCellResource(UsesClosing.class);
        mgr.addResource("closing", new Closing());
        mgr.addResource("reflective", new ReflectiveClosing());
        mgr.addCellResource(DirectBuilder.class);
        mgr.init();
        List<VStatusResource> all = list(mgr);
        mgr.destory();
        // usesClosing is torn down before the closing it depends on. ReflectiveClosing has no
        // interface and is reached through its public destory().
        assertEquals(Arrays.asList("usesClosing destroyed", "direct builder destroyed", "reflective destroyed",
                "closing destroyed"), LOG);
        for (VStatusResource r : all) {
            // Every entry ends in DEATH status; afterwards lookups give null and the enumeration
            // is empty.
            assertEquals(VStatusResource.STATUS_DEATH, r.getStatus());
        }
        assertNull(mgr.getResource("closing"));
        assertFalse(mgr.enumeration().hasMoreElements());
    }

    @Test
    public void enumerationListsEveryRegistrationWithItsStatus() {
        HatchFactoryResourceMgr mgr = new HatchFactoryResourceMgr(new Properties());
        Repo repo = new Repo();
        mgr.addResource("repo", repo);
        mgr.addCellResource(Orphan.class);
        mgr.addCellResource(P2.class);
        List<VStatusResource> all = list(mgr);
        // Entries appear in registration order.
        assertEquals(3, all.size());
        assertEquals("repo", all.get(0).getName());
        assertSame(Repo.class, all.get(0).getResourceType());
        assertSame(repo, all.get(0).getResource());
        // A ready-made object is ADULT at once.
        assertEquals(VStatusResource.STATUS_ADULT, all.get(0).getStatus());
        // Orphan's missing dependency keeps it in EMBRYO.
        assertEquals(VStatusResource.STATUS_EMBRYO, all.get(1).getStatus());
        // P2 has no unresolved dependency, so it is YOUTH before init().
        assertEquals(VStatusResource.STATUS_YOUTH, all.get(2).getStatus());
        assertEquals(2, all.get(2).getPriority());
    }

    /**
     * Drains the enumeration into a list, in registration order.
     */
    private static List<VStatusResource> list(HatchFactoryResourceMgr mgr) {
        List<VStatusResource> list = new ArrayList<>();
        for (Enumeration<VStatusResource> e = mgr.enumeration(); e.hasMoreElements();) {
            list.add(e.nextElement());
        }
        return list;
    }

    /**
     * Linear search by name, failing the test when no entry matches.
     */
    private static VStatusResource find(HatchFactoryResourceMgr mgr, String name) {
        for (VStatusResource r : list(mgr)) {
            if (r.getName().equals(name)) {
                return r;
            }
        }
        throw new AssertionError("not registered: " + name);
    }
}
