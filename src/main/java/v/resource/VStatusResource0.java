/*
 * Adds a setter, so a status resource's value can be replaced.
 */
package v.resource;

public interface VStatusResource0 extends VStatusResource {

	Object setResource(Object t);
}
