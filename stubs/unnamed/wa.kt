// Stand-in for wa of the shrunk coroutine runtime: an unlimited channel in segments of cells.
package unnamed

import java.util.concurrent.atomic.AtomicLongFieldUpdater
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * An unlimited channel: the n-th element sent goes to cell n, and the n-th receive takes it
 * from there or waits in that cell. The cells lie in segments of [ya.b].
 */
class wa {
    // The senders count, with CLOSED set once the channel is closed.
    @Volatile
    @JvmField
    var sendersAndClosed: Long = 0L

    @Volatile
    @JvmField
    var receivers: Long = 0L

    @Volatile
    @JvmField
    var receiveSegment: ub = ub(0, null)

    @Volatile
    @JvmField
    var closeCause: Throwable? = null

    private var sendSegment = receiveSegment

    /** Whether the channel is closed and, [forReceive], no element is left to receive. */
    fun i(status: Long, forReceive: Boolean): Boolean =
        (status and CLOSED) != 0L && (!forReceive || receivers >= (status and (CLOSED - 1)))

    /** The senders count. */
    fun g(): Long = sendersAndClosed and (CLOSED - 1)

    /** Finds or appends the segment [id] from [start], and makes it the receive segment. */
    @Synchronized
    fun d(id: Long, start: ub): ub? {
        // A segment before start is one receivers let go of, so its cells cannot be used.
        if (id < start.d) {
            return null
        }
        val segment = segmentFrom(start, id)
        if (segment.d > receiveSegment.d) {
            receiveSegment = segment
        }
        return segment
    }

    /**
     * Takes the element in the cell of [index], or else tells why not: [ya.o] when the channel
     * is closed, [ya.n] when nothing is there yet, or [ya.m] once [waiter] is stored there.
     */
    @Synchronized
    fun s(segment: ub, position: Int, index: Long, waiter: va?): Any? {
        val element = segment.cells[position]
        if (element != null) {
            segment.cells[position] = null
            return element
        }
        // Sends fill their cells under this lock, so an empty cell after the close stays empty.
        if (i(sendersAndClosed, false)) {
            return ya.o
        }
        if (waiter == null) {
            return ya.n
        }
        segment.cells[position] = waiter
        return ya.m
    }

    /** Stores [element] in the next cell, or hands it to the iterator waiting there. */
    fun send(element: Any) {
        val waiter = synchronized(this) {
            val index = sendersAndClosed
            check(!i(index, false)) { "Channel was closed" }
            sendersAndClosed = index + 1
            sendSegment = segmentFrom(sendSegment, index / ya.b)
            val position = (index % ya.b).toInt()
            val cell = sendSegment.cells[position]
            if (cell !is va) {
                sendSegment.cells[position] = element
                return
            }
            sendSegment.cells[position] = null
            cell
        }
        // Resumed outside the lock, since the resume runs the receiving coroutine on.
        waiter.d = element
        val cont = waiter.e
        waiter.e = null
        cont.e(true)
    }

    /** Closes the channel with [cause], and ends the receive of each iterator waiting in it. */
    fun close(cause: Throwable? = null) {
        val waiters = ArrayList<va>()
        synchronized(this) {
            if (i(sendersAndClosed, false)) {
                return
            }
            closeCause = cause
            sendersAndClosed = sendersAndClosed or CLOSED
            var segment: ub? = receiveSegment
            while (segment != null) {
                for (position in segment.cells.indices) {
                    val cell = segment.cells[position]
                    if (cell is va) {
                        waiters += cell
                        segment.cells[position] = null
                    }
                }
                segment = segment.next
            }
        }
        // As the iterator's own closed branch does: false, or the cause as a failure.
        for (waiter in waiters) {
            val cont = waiter.e
            waiter.e = null
            waiter.d = ya.l
            cont.e(if (cause == null) false else r60(cause))
        }
    }

    // Walks on from start to the segment of id, appending the ones not made yet.
    private fun segmentFrom(start: ub, id: Long): ub {
        var segment = start
        while (segment.d < id) {
            val current = segment
            segment = current.next ?: ub(current.d + 1, current).also { current.next = it }
        }
        return segment
    }

    companion object {
        private const val CLOSED = 1L shl 60

        @JvmField
        val b: AtomicLongFieldUpdater<wa> = AtomicLongFieldUpdater.newUpdater(wa::class.java, "sendersAndClosed")

        @JvmField
        val c: AtomicLongFieldUpdater<wa> = AtomicLongFieldUpdater.newUpdater(wa::class.java, "receivers")

        @JvmField
        val g: AtomicReferenceFieldUpdater<wa, ub> =
            AtomicReferenceFieldUpdater.newUpdater(wa::class.java, ub::class.java, "receiveSegment")

        @JvmField
        val i: AtomicReferenceFieldUpdater<wa, Throwable> =
            AtomicReferenceFieldUpdater.newUpdater(wa::class.java, Throwable::class.java, "closeCause")
    }
}
