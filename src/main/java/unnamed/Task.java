/*
 * An abstract LambdaBase subclass that passes the arity straight through.
 */
package unnamed;

public abstract class Task extends LambdaBase {
    public Task(int arity) {
        super(arity);
    }
}
