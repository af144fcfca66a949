// Stand-in for BufferedChannel of kotlinx.coroutines: an unlimited channel in segments of cells.
package unnamed

import java.util.concurrent.atomic.AtomicLongFieldUpdater
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * An unlimited channel: the n-th element sent goes to cell n, and the n-th receive takes it
 * from there or waits in that cell. The cells lie in segments of [SEGMENT_SIZE].
 */
class BufferedChannel {
    // The senders count, with CLOSED set once the channel is closed.
    @Volatile
    @JvmField
    var sendersAndClosed: Long = 0L

    @Volatile
    @JvmField
    var receivers: Long = 0L

    @Volatile
    @JvmField
    var receiveSegment: ChannelSegment = ChannelSegment(0, null)

    @Volatile
    @JvmField
    var closeCause: Throwable? = null

    private var sendSegment = receiveSegment

    /** Whether the channel is closed and, [forReceive], no element is left to receive. */
    fun isClosed(status: Long, forReceive: Boolean): Boolean =
        (status and CLOSED) != 0L && (!forReceive || receivers >= (status and (CLOSED - 1)))

    /** The senders count. */
    val sendersCounter: Long
        get() = sendersAndClosed and (CLOSED - 1)

    /** Finds or appends the segment [id] from [start], and makes it the receive segment. */
    @Synchronized
    fun findSegmentReceive(id: Long, start: ChannelSegment): ChannelSegment? {
        // A segment before start is one receivers let go of, so its cells cannot be used.
        if (id < start.id) {
            return null
        }
        val segment = segmentFrom(start, id)
        if (segment.id > receiveSegment.id) {
            receiveSegment = segment
        }
        return segment
    }

    /**
     * Takes the element in the cell of [index], or else tells why not: [FAILED] when the channel
     * is closed, [SUSPEND_NO_WAITER] when nothing is there yet, or [SUSPEND] once [waiter] is
     * stored there.
     */
    @Synchronized
    fun updateCellReceive(
        segment: ChannelSegment,
        position: Int,
        index: Long,
        waiter: BufferedChannelIterator?,
    ): Any? {
        val element = segment.cells[position]
        if (element != null) {
            segment.cells[position] = null
            return element
        }
        // Sends fill their cells under this lock, so an empty cell after the close stays empty.
        if (isClosed(sendersAndClosed, false)) {
            return FAILED
        }
        if (waiter == null) {
            return SUSPEND_NO_WAITER
        }
        segment.cells[position] = waiter
        return SUSPEND
    }

    /** Stores [element] in the next cell, or hands it to the iterator waiting there. */
    fun send(element: Any) {
        val waiter = synchronized(this) {
            val index = sendersAndClosed
            check(!isClosed(index, false)) { "Channel was closed" }
            sendersAndClosed = index + 1
            sendSegment = segmentFrom(sendSegment, index / SEGMENT_SIZE)
            val position = (index % SEGMENT_SIZE).toInt()
            val cell = sendSegment.cells[position]
            if (cell !is BufferedChannelIterator) {
                sendSegment.cells[position] = element
                return
            }
            sendSegment.cells[position] = null
            cell
        }
        // Resumed outside the lock, since the resume runs the receiving coroutine on.
        waiter.receiveResult = element
        val cont = waiter.continuation
        waiter.continuation = null
        cont.resumeWith(true)
    }

    /** Closes the channel with [cause], and ends the receive of each iterator waiting in it. */
    fun close(cause: Throwable? = null) {
        val waiters = ArrayList<BufferedChannelIterator>()
        synchronized(this) {
            if (isClosed(sendersAndClosed, false)) {
                return
            }
            closeCause = cause
            sendersAndClosed = sendersAndClosed or CLOSED
            var segment: ChannelSegment? = receiveSegment
            while (segment != null) {
                for (position in segment.cells.indices) {
                    val cell = segment.cells[position]
                    if (cell is BufferedChannelIterator) {
                        waiters += cell
                        segment.cells[position] = null
                    }
                }
                segment = segment.next
            }
        }
        // As the iterator's own closed branch does: false, or the cause as a failure.
        for (waiter in waiters) {
            val cont = waiter.continuation
            waiter.continuation = null
            waiter.receiveResult = CHANNEL_CLOSED
            cont.resumeWith(if (cause == null) false else Failure(cause))
        }
    }

    // Walks on from start to the segment of id, appending the ones not made yet.
    private fun segmentFrom(start: ChannelSegment, id: Long): ChannelSegment {
        var segment = start
        while (segment.id < id) {
            val current = segment
            segment = current.next ?: ChannelSegment(current.id + 1, current).also { current.next = it }
        }
        return segment
    }

    companion object {
        private const val CLOSED = 1L shl 60

        @JvmField
        val SENDERS_AND_CLOSED: AtomicLongFieldUpdater<BufferedChannel> =
            AtomicLongFieldUpdater.newUpdater(BufferedChannel::class.java, "sendersAndClosed")

        @JvmField
        val RECEIVERS: AtomicLongFieldUpdater<BufferedChannel> =
            AtomicLongFieldUpdater.newUpdater(BufferedChannel::class.java, "receivers")

        @JvmField
        val RECEIVE_SEGMENT: AtomicReferenceFieldUpdater<BufferedChannel, ChannelSegment> =
            AtomicReferenceFieldUpdater.newUpdater(BufferedChannel::class.java, ChannelSegment::class.java, "receiveSegment")

        @JvmField
        val CLOSE_CAUSE: AtomicReferenceFieldUpdater<BufferedChannel, Throwable> =
            AtomicReferenceFieldUpdater.newUpdater(BufferedChannel::class.java, Throwable::class.java, "closeCause")
    }
}
