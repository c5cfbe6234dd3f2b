/*
 * A task that, when invoked, hands its request to the owner's emitter and returns the shared
 * VoidResult instance.
 */
package unnamed;

/** 将请求交给发射器的任务。 */
public final class EmitTask extends Task implements Computation {
    public final Owner owner;
    public final Request request;
    @Override
    public Object invoke() {
        owner.emitter.emit(request);
        return VoidResult.INSTANCE;
    }

    public EmitTask(Owner owner, Request request) { super(0); this.owner = owner; this.request = request; }
}
