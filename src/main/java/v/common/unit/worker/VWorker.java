/*
 * Executor contract: submission, queue-jumping submission, graceful and immediate shutdown.
 */
package v.common.unit.worker;

public interface VWorker<T> {

	boolean isInit();

	boolean isDestory();

	void destory();

	void destoryNow();

	void execute(T task);

	void executeFirst(T task);
}
