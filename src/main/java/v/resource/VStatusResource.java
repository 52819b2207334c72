/*
 * Describes a named, typed resource that is comparable, has a priority, and has a status from the
 * five byte constants below.
 */
package v.resource;

public interface VStatusResource extends Comparable<VStatusResource> {

	byte STATUS_EMBRYO = 0;

	byte STATUS_CHILD = 1;

	byte STATUS_YOUTH = 2;

	byte STATUS_ADULT = 3;

	byte STATUS_DEATH = 4;

	String getName();

	Class<?> getResourceType();

	Object getResource();

	int getPriority();

	byte getStatus();
}
