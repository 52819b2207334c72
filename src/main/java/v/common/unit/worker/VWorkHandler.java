/*
 * Callback that performs each work and receives the failure when one throws.
 */
package v.common.unit.worker;

public interface VWorkHandler<W> {

	void executeWork(W work);

	void cause(W work, Throwable e);
}
