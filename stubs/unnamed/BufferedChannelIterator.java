// Stand-in for BufferedChannelIterator of kotlinx.coroutines: receives from a channel.
package unnamed;

/**
 * Receives from the {@link #channel}: {@link #receiveResult} holds the element received, or a
 * marker, and {@link #continuation} the continuation waiting for the next one.
 */
public class BufferedChannelIterator {
    public Object receiveResult = BufferedChannelConstants.NO_RECEIVE_RESULT;
    public CancellableContinuationImpl continuation;
    public final BufferedChannel channel;

    public BufferedChannelIterator(BufferedChannel channel) {
        this.channel = channel;
    }

    /**
     * Readies the waiter stored in that cell for suspension: with no cancellation here, it
     * stays in the cell until a send or the close resumes it, so there is nothing to set up.
     */
    public void invokeOnCancellation(ChannelSegment segment, int position) {
    }
}
