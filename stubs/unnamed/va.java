// Stand-in for va of the shrunk coroutine runtime: an iterator that receives from a channel.
package unnamed;

/**
 * Receives from the channel {@link #f}: {@link #d} holds the element received, or a marker,
 * and {@link #e} the continuation waiting for the next one.
 */
public class va {
    public Object d = ya.p;
    public mb e;
    public final wa f;

    public va(wa f) {
        this.f = f;
    }

    /**
     * Readies the waiter stored in that cell for suspension: with no cancellation here, it
     * stays in the cell until a send or the close resumes it, so there is nothing to set up.
     */
    public void a(ub segment, int position) {
    }
}
