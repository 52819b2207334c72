/*
 * Records one reflected field that needs a named resource, holds the DefResource bound to it, and
 * writes that resource's current value into the field once it is bound.
 */
package v.resource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

final class ResourceDepend {

	final String name;

	final Class<?> clazz;

	final boolean isStatic;

	final Field field;

	DefResource resource;

	ResourceDepend(String name, Class<?> clazz, Field field) {
		this.name = name;
		this.clazz = clazz;
		this.isStatic = Modifier.isStatic(field.getModifiers());
		this.field = field;
	}

	public void setResource(DefResource r) {
		this.resource = r;
	}

	public boolean hasResource() {
		return resource != null;
	}

	public boolean enable() {
		return resource != null && resource.enable();
	}

	public void setValue(Object obj) {
		try {
			// the target instance is ignored when setting a static field
			if (isStatic) {
				obj = field.getDeclaringClass();
			}
			// Any failure, including an unbound resource or an inaccessible field, is rethrown as
			// an unchecked RuntimeException.
			field.set(obj, resource.getResource());
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}
}
