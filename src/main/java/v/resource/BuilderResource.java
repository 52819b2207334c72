/*
 * Holds a resource whose raw object is an ObjBuilder, so the live resource is whatever build
 * returns rather than the raw object. With no dependencies it is built as soon as its properties
 * are set. Otherwise, resolving all its dependencies only marks it STATUS_CHILD, and
 * HatchFactoryResourceMgr.init builds it later. When destroyed it shuts down the built object
 * through Destoryable or its destroy method, or the builder if the built object offers neither.
 */
package v.resource;

import java.lang.reflect.Method;
import java.util.Properties;

import v.Destoryable;
import v.ObjBuilder;
import v.common.property.PropertyMapper;
import v.server.helper.ClassHelper;

class BuilderResource extends DefResource {

    public BuilderResource(int priority, String name, String propertiesPackage, Object rawResource) {
        super(priority, name, propertiesPackage, rawResource);
    }

    @Override
    public void setProperties(Properties properties, PropertyMapper propertyMapper) {
        super.setProperties(properties, propertyMapper);
        // With nothing to wait for, build runs at once and leaves the status at STATUS_ADULT, so
        // the manager files it straight into its adults list.
        if (dependCount == 0) {
            build();
        }
    }

    @Override
    public boolean depends(HatchFactoryResourceMgr coreResourceMgr) {
        if (super.depends(coreResourceMgr)) {
            // Marks the builder as resolved but not yet built; the manager's children pass calls
            // build for it.
            this.status = STATUS_CHILD;
            return true;
        }
        return false;
    }

    /**
     * Dependencies are checked and injected into the builder before build(). The built object then
     * replaces resource, and its class becomes the resource type.
     */
    final void build() {
        checkDepends();
        injectField();
        this.resource = ((ObjBuilder<?>) this.rawResource).build();
        this.resourceClazz = this.resource.getClass();
        this.status = STATUS_ADULT;
    }

    @Override
    public void destory() {
        if (this.status != STATUS_ADULT)
            return;
        if (this.resource instanceof Destoryable) {
            ((Destoryable) this.resource).destory();
        } else {
            Method dm = ClassHelper.getDestoryMethod(resource.getClass());
            if (dm != null) {
                try {
                    dm.invoke(resource);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                // The builder itself is destroyed only when the built object has neither a
                // Destoryable interface nor a destroy method.
                if (this.rawResource instanceof Destoryable) {
                    ((Destoryable) this.rawResource).destory();
                }
            }
        }
        if (this.depends != null) {
            this.depends.clear();
        }
        this.status = STATUS_DEATH;
    }

}
