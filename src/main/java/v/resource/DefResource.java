/*
 * Wraps one managed object with its name, priority, property package, field dependencies and a
 * lifecycle status byte. Objects created by the manager start at STATUS_EMBRYO and go through
 * setProperties, then depends (resolving each ResourceDepend against the manager), then
 * injectField and init before reaching STATUS_ADULT. Objects handed in ready-made start at
 * STATUS_ADULT. destory acts only on adults and moves them to STATUS_DEATH.
 */
package v.resource;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import v.Destoryable;
import v.Initializable;
import v.common.helper.StrUtil;
import v.common.property.PropertyMapper;
import v.server.helper.ClassHelper;

/**
 * 资源容器
 */
class DefResource implements VStatusResource0, Initializable, Destoryable {
    final int priority;
    final String name;
    final String propertiesPackage;
    final Object rawResource;
    /**
     * Starts as the raw object's class; BuilderResource replaces it with the built object's class.
     */
    Class<?> resourceClazz;
    List<ResourceDepend> depends;
    /**
     * The number of dependencies not yet bound to a resource: addDepend raises it and depends
     * lowers it.
     */
    int dependCount;
    Object resource;
    byte status;

    public DefResource(int priority, String name, String propertiesPackage, Object rawResource) {
        this.priority = priority;
        this.name = name;
        this.propertiesPackage = propertiesPackage;
        this.rawResource = rawResource;
        this.resourceClazz = rawResource.getClass();
        this.depends = null;
        dependCount = 0;
        this.resource = rawResource;
        this.status = STATUS_EMBRYO;
    }

    public DefResource(int priority, String name, Object rawResource) {
        // For objects handed in ready-made: no property package and already STATUS_ADULT, so they
        // are never initialised by the manager.
        this.priority = 0;
        this.name = name;
        this.propertiesPackage = null;
        this.rawResource = rawResource;
        this.resourceClazz = rawResource.getClass();
        this.depends = null;
        dependCount = 0;
        this.resource = rawResource;
        this.status = STATUS_ADULT;
    }

    final void addDepend(ResourceDepend depend) {
        if (this.depends == null) {
            this.depends = new LinkedList<>();
        }
        this.depends.add(depend);
        this.dependCount++;
    }
    
    void setProperties(Properties properties, PropertyMapper propertyMapper) {
    	// Properties are mapped onto the raw object only when a property package name is set.
    	if (!StrUtil.isEmpty(this.propertiesPackage)) {
    		propertyMapper.setProperties(this.rawResource, properties, this.propertiesPackage);
        }
        if (this.dependCount == 0) {
            this.status = STATUS_YOUTH;
        }
    }

    /**
     * Only dependencies without a bound resource are looked up, so repeated calls retry just the
     * ones still missing. The result is true, with the status moved to STATUS_YOUTH, once the
     * count reaches 0.
     */
    boolean depends(HatchFactoryResourceMgr coreResourceMgr) {
        if (this.dependCount > 0) {
            for (ResourceDepend depend : this.depends) {
                if (depend.hasResource())
                    continue;
                DefResource resource = coreResourceMgr.getResource(depend.name, depend.clazz);
                if (resource != null) {
                    depend.setResource(resource);
                    this.dependCount--;
                }
            }
        }
        if (this.dependCount == 0) {
            this.status = STATUS_YOUTH;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes each bound dependency into its field on the raw object, which for a builder is the
     * builder and not the built value.
     */
    final void injectField() {
        if (depends != null) {
            for (ResourceDepend depend : this.depends) {
                depend.setValue(this.rawResource);
            }
        }
    }

    @Override
    public void init() {
        // Fails before any init code runs if a dependency is unresolved or its resource has not
        // reached a status past STATUS_CHILD.
        checkDepends();
        if (this.resource instanceof Initializable) {
            ((Initializable) this.resource).init();
        } else {
            Method im = ClassHelper.getInitMethod(resource.getClass());
            if (im != null) {
                try {
                    im.invoke(resource);
                } catch (Throwable e) {
                    // Reflective init failures are wrapped in a RuntimeException, so they stop the
                    // manager's init.
                    throw new RuntimeException(e);
                }
            }
        }
        this.status = STATUS_ADULT;
    }
    
    final void checkDepends() {
        if (this.depends == null)
            return;
        if (this.dependCount > 0)
            throw new RuntimeException("depend error");
        for (ResourceDepend depend : this.depends) {
            if (!depend.enable()) {
                throw new RuntimeException("depend resource disable:" + depend.name);
            }

        }
    }

    @Override
    public void destory() {
        // Only adults are torn down, so a second call, or a call on a resource that never finished
        // init, does nothing.
        if (this.status != STATUS_ADULT)
            return;
        if (this.resource instanceof Destoryable) {
            ((Destoryable) this.resource).destory();
        } else {
            Method dm = ClassHelper.getDestoryMethod(this.resource.getClass());
            if (dm != null) {
                try {
                    dm.invoke(this.resource);
                } catch (Throwable e) {
                    // Destroy-method failures are printed rather than thrown, so the manager still
                    // goes on to destroy the other resources.
                    e.printStackTrace();
                }
            }
        }
        if (this.depends != null) {
            this.depends.clear();
        }
        this.status = STATUS_DEATH;
    }

    @Override
    public final String toString() {
        return this.name;
    }

    @Override
    public final int compareTo(VStatusResource r) {
        // Orders by priority with the lowest value first; Integer.compare keeps the
        // Integer.MAX_VALUE default from overflowing the way a subtraction would.
        return Integer.compare(this.priority, r.getPriority());
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final Class<?> getResourceType() {
        return resourceClazz;
    }

    @Override
    public final Object getResource() {
        return resource;
    }

    @Override
    public final byte getStatus() {
        return status;
    }

    @Override
    public final Object setResource(Object resource) {
        // A replacement must be an instance of the current resource type; the previous object is
        // returned.
        if (!this.resourceClazz.isInstance(resource)) {
            throw new RuntimeException("class of resource is not right.");
        }
        Object temp = this.resource;
        this.resource = resource;
        return temp;
    }

    @Override
    public final int getPriority() {
        return this.priority;
    }

    public final boolean enable() {
        // Counts any status placed after STATUS_CHILD in the byte ordering, so an unbuilt builder
        // is not yet usable as a dependency.
        return this.status > STATUS_CHILD;
    }

}
