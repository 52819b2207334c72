/*
 * Factory whose build() result the resource manager registers and injects.
 */
package v;

public interface ObjBuilder<T> {

	T build();
}
