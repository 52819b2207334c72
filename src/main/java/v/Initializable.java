/*
 * Hook a managed resource implements to run when its manager initializes.
 */
package v;

public interface Initializable {

	void init();
}
