// Stand-in for ya of the shrunk coroutine runtime: the channel's segment size and markers.
package unnamed

/**
 * The segment size [b] of a channel, and the distinct markers of its receive outcomes.
 */
object ya {
    @JvmField
    val b: Int = 32

    /** The iterator's channel is closed. */
    @JvmField
    val l: Any = Any()

    /** The waiter was stored in the cell. */
    @JvmField
    val m: Any = Any()

    /** Nothing in the cell yet, and no waiter given. */
    @JvmField
    val n: Any = Any()

    /** The cell failed: no element will come to it. */
    @JvmField
    val o: Any = Any()

    /** The iterator holds no element. */
    @JvmField
    val p: Any = Any()
}
