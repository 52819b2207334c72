/*
 * Hook a managed resource implements to be released on manager shutdown.
 */
package v;

public interface Destoryable {

	void destory();
}
