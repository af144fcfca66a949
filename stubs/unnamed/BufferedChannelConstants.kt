// Stand-in for the constants of kotlinx.coroutines' BufferedChannel: the segment size and markers.
@file:JvmName("BufferedChannelConstants")

package unnamed

/** The number of cells in a segment of a channel. */
const val SEGMENT_SIZE: Int = 32

/** The iterator's channel is closed. */
@JvmField
val CHANNEL_CLOSED: Any = Any()

/** The waiter was stored in the cell. */
@JvmField
val SUSPEND: Any = Any()

/** Nothing in the cell yet, and no waiter given. */
@JvmField
val SUSPEND_NO_WAITER: Any = Any()

/** The cell failed: no element will come to it. */
@JvmField
val FAILED: Any = Any()

/** The iterator holds no element. */
@JvmField
val NO_RECEIVE_RESULT: Any = Any()
