package v.common.unit.worker;

/**
 * A pool of workers that hand each work to the handler.
 */
public abstract class VWorkerAbsPool<W> implements VWorker<W> {

    protected final VWorkHandler<W> handler;
    protected volatile boolean destory;

    public VWorkerAbsPool(VWorkHandler<W> handler) {
        this.handler = handler;
    }

    @Override
    public boolean isInit() {
        return !destory;
    }

    @Override
    public boolean isDestory() {
        return destory;
    }

    /**
     * The workers drain the queue, then end.
     */
    @Override
    public void destory() {
        this.destory = true;
    }

    @Override
    public void destoryNow() {
        this.destory = true;
        destoryNow0();
    }

    protected abstract void destoryNow0();

    protected String getWorkerName(int id) {
        return getClass().getSimpleName() + "-" + id;
    }
}
