/*
 * Creates resources from classes, maps configuration properties onto them, wires annotated fields
 * to other resources and brings them live in priority order. Each DefResource is filed by
 * recordStage into a list for its status: embryos wait for dependencies, children are resolved
 * builders waiting to be built, youths wait in a priority queue for init, and adults are live.
 * Classes and objects are registered first with addResource and addCellResource, and init then
 * runs once to resolve, build, inject and initialise. Lookups return only adults, and destory
 * tears the adults down in reverse order.
 */
package v.resource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.Queue;

import v.Destoryable;
import v.ObjBuilder;
import v.common.annotation.VIgnore;
import v.common.helper.NumberHelper;
import v.common.helper.StrUtil;
import v.common.property.PropertyMapper;
import v.common.property.PropertyObjParserHandler;
import v.common.unit.DefEnumeration;
import v.resource.annotation.VBuilderResource;
import v.resource.annotation.VResource;
import v.resource.annotation.VResourceConfig;
import v.server.helper.ClassHelper;

/**
 * 孵化工厂
 */
public class HatchFactoryResourceMgr implements Destoryable, VResourceMgr {

    /**
     * The property mapper skips members marked VIgnore, and also fields that carry a resource
     * annotation, so injected fields are never overwritten from properties.
     */
    private static final PropertyObjParserHandler HANDLER = new PropertyObjParserHandler() {
        @Override
        public boolean allowMethod(Method m) {
            return m.getAnnotation(VIgnore.class) == null;
        }

        @Override
        public boolean allowField(Field f) {
            return f.getAnnotation(VIgnore.class) == null && f.getAnnotation(VResource.class) == null
                    && f.getAnnotation(VBuilderResource.class) == null;
        }
    };

    private final PropertyMapper propertyMapper;
    private final Properties properties;
    private final VResourceHandler resourceHandler;
    private final List<DefResource> all;
    private final Map<String, DefResource> resources;
    private final List<DefResource> embryos;
    private final List<DefResource> children;
    private final Queue<DefResource> youths;
    private final List<DefResource> adults;

    public HatchFactoryResourceMgr(Properties properties) {
        this(null, properties);
    }

    public HatchFactoryResourceMgr(VResourceHandler resourceHandler, Properties properties) {
        this.properties = properties;
        this.propertyMapper = new PropertyMapper(HANDLER);
        this.resourceHandler = resourceHandler;
        this.all = new LinkedList<>();
        this.resources = new HashMap<>();
        this.embryos = new LinkedList<>();
        this.children = new LinkedList<>();
        // Orders by DefResource.compareTo, so polling gives the lowest priority value first.
        this.youths = new PriorityQueue<>();
        this.adults = new LinkedList<>();
    }

    @Override
    public void addResource(Object resource) {
        addResource(getName(null, resource.getClass(), null), resource);
    }

    @Override
    public void addResource(String name, Object resource) {
        addResource0(new DefResource(0, name, resource));
    }

    public void addCellResource(Class<?> resourceClazz) {
        VResource vr = resourceClazz.getAnnotation(VResource.class);
        VResourceConfig vc = resourceClazz.getAnnotation(VResourceConfig.class);

        // Without a VResource annotation the class gets priority Integer.MAX_VALUE, so it
        // initialises last, and a name derived from its class.
        addCell(vr == null ? Integer.MAX_VALUE : vr.priority(), vr == null ? null : vr.value(),
                vc == null ? null : vc.value(), resourceClazz);
    }

    private void addCell(int priority, String name, String propertiesPackage, Class<?> resourceClazz) {
        String cellName = getName(name, resourceClazz, propertiesPackage);
        // The derived name depends only on the class and property package, so a builder referenced
        // from several fields is created only once.
        if (contains(cellName)) {
            return;
        }
        Object rawResource = ClassHelper.newObj(resourceClazz);
        DefResource resource;
        if (ObjBuilder.class.isAssignableFrom(resourceClazz)) {
            resource = new BuilderResource(priority, cellName, propertiesPackage, rawResource);
        } else {
            resource = new DefResource(priority, cellName, propertiesPackage, rawResource);
        }
        // Non-final fields are scanned before registering, and each VBuilderResource field can
        // recursively register its builder cell first.
        for (Field field : ClassHelper.getAllFields(resourceClazz)) {
            if (!Modifier.isFinal(field.getModifiers())) {
                handleField(field, resource);
            }
        }
        // setProperties runs before addResource0 because it decides the status, and so the list
        // the resource is filed into; a builder with no dependencies is already built by then.
        resource.setProperties(properties, propertyMapper);
        addResource0(resource);
    }

    private void handleField(Field field, DefResource resource) {
        VBuilderResource vbr;
        VResource vr;
        if ((vbr = field.getAnnotation(VBuilderResource.class)) != null) {
            field.setAccessible(true);
            // The dependency name is derived the same way as the cell name in addCell, so the
            // later lookup finds the builder cell registered on the next line.
            resource.addDepend(new ResourceDepend(getName(vbr.name(), vbr.value(), vbr.propertisPackage()), field.getType(), field));
            addCell(vbr.priority(), vbr.name(), vbr.propertisPackage(), vbr.value());
        } else if ((vr = field.getAnnotation(VResource.class)) != null) {
            field.setAccessible(true);
            // Only the annotation value names the dependency; an empty value makes
            // getResource(String, Class) match by field type instead.
            resource.addDepend(new ResourceDepend(vr.value(), field.getType(), field));

        }
    }

    @Override
    public <T> T getResource(String name) {
        DefResource resource = resources.get(name);
        if (resource != null && resource.getStatus() == VStatusResource.STATUS_ADULT) {
            return (T) resource.getResource();
        } else {
            return null;
        }
    }

    @Override
    public <T> T getResource(final Class<T> clazz) {
        Object r;
        // Tries the name derived from the class first, then the first adult whose type is
        // assignable, in the order the resources became live.
        if ((r = getResource(getName(null, clazz, null))) != null) {
            return (T) r;
        }
        for (DefResource resource : adults) {
            if (clazz.isAssignableFrom(resource.getResourceType())) {
                return (T) resource.getResource();
            }
        }
        return null;
    }

    @Override
    public <T> List<T> getResources(final Class<T> clazz) {
        List<T> list = new LinkedList<>();
        for (DefResource resource : adults) {
            if (clazz.isAssignableFrom(resource.getResourceType())) {
                list.add((T) resource.getResource());
            }
        }
        return list;
    }

    /**
     * Repeats passes until one resolves nothing. Lookups find registered resources whatever their
     * status, so anything left behind has a dependency that no registered resource matches.
     */
    private void setDepends() {
        DefResource resource;
        int count;
        do {
            count = 0;
            Iterator<DefResource> iterator = embryos.iterator();
            while (iterator.hasNext()) {
                resource = iterator.next();
                if (resource.depends(this)) {
                    iterator.remove();
                    recordStage(resource);
                    count++;
                }
            }
        } while (count > 0);
    }

    public void init() {
        // 设置依赖
        setDepends();
        if (embryos.size() > 0) {
            throw new RuntimeException("");
        }
        if (resourceHandler != null) {
            // A PriorityQueue iterator gives no particular order, so the handler sees the youths
            // in the queue's internal order, not by priority.
            for (DefResource resource : youths) {
                resourceHandler.onResource(this, resource);
            }
        }
        // Builders are built and moved to adults here, before any youth's fields are injected.
        for (DefResource resource : children) {
            ((BuilderResource) resource).build();
            recordStage(resource);
            if (resourceHandler != null) {
                resourceHandler.onResource(this, resource);
            }
        }
        children.clear();
        // Every youth gets its fields before any init runs, so init code can use its dependencies.
        for (DefResource resource : youths) {
            resource.injectField();
        }
        // Polling gives priority order, and each resource joins adults as it finishes init; this
        // is the order that destory reverses.
        for (DefResource resource; (resource = youths.poll()) != null;) {
            resource.init();
            recordStage(resource);
        }
        youths.clear();
    }

    @Override
    public void destory() {
        // The handler is told before any resource is destroyed. Resources go down in the reverse
        // of the order they became live, so dependents go before what they depend on.
        if (resourceHandler != null) {
            resourceHandler.onDestory(this);
        }
        Collections.reverse(adults);
        for (DefResource resource : adults) {
            resource.destory();
        }
        adults.clear();
        all.clear();
        resources.clear();
    }

    private void addResource0(DefResource resource) {
        this.all.add(resource);
        // A later resource with the same name replaces the map entry, but both stay in all.
        resources.put(resource.name, resource);
        recordStage(resource);
    }

    private void recordStage(DefResource resource) {
        // Any other status, such as STATUS_DEATH, is not filed anywhere.
        switch (resource.getStatus()) {
        case VStatusResource.STATUS_EMBRYO:
            embryos.add(resource);
            break;
        case VStatusResource.STATUS_CHILD:
            children.add(resource);
            break;
        case VStatusResource.STATUS_YOUTH:
            youths.add(resource);
            break;
        case VStatusResource.STATUS_ADULT:
            adults.add(resource);
            break;
        }
    }

    /**
     * With a name given, only the name is used and the type is not checked. With an empty name,
     * the first registered resource of any status whose type is assignable is returned.
     */
    DefResource getResource(String name, Class<?> type) {
        if (StrUtil.isEmpty(name)) {
            for (DefResource r : all) {
                if (type.isAssignableFrom(r.getResourceType())) {
                    return r;
                }
            }
            return null;
        }
        return resources.get(name);
    }

    private boolean contains(String cellName) {
        return resources.containsKey(cellName);
    }

    /**
     * Builds the class name, then "(0x", the class hash code as written by NumberHelper.to32Str,
     * then ")", and then "-" plus the property package when one is given. An explicit name is
     * returned unchanged.
     */
    private static final String getName(String name, Class<?> resourceClazz, String propertiesPackage) {
        if (!StrUtil.isEmpty(name)) {
            return name;
        }
        StringBuilder b = new StringBuilder(64);
        b.append(resourceClazz.getName()).append('(');
        b.append('0').append('x');
        NumberHelper.to32Str(b, resourceClazz.hashCode());
        b.append(')');
        if (!StrUtil.isEmpty(propertiesPackage)) {
            b.append('-').append(propertiesPackage);
        }
        return b.toString();
    }

    @Override
    public Enumeration<VStatusResource> enumeration() {
        // Covers every registered resource, including ones not yet live.
        return new DefEnumeration<VStatusResource>(all.iterator());
    }

}
