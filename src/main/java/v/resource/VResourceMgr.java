/*
 * Registers objects, optionally under a name, and looks them up singly or as lists by type, by
 * name, or by enumeration.
 */
package v.resource;

import java.util.Enumeration;
import java.util.List;

public interface VResourceMgr {

	<T> T getResource(Class<T> clazz);

	<T> List<T> getResources(Class<T> clazz);

	<T> T getResource(String name);

	void addResource(Object o);

	void addResource(String name, Object obj);

	Enumeration<VStatusResource> enumeration();
}
