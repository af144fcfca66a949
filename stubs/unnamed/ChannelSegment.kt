// Stand-in for ChannelSegment of kotlinx.coroutines: a segment of a channel's cells.
package unnamed

/**
 * The segment [id] of a channel: [SEGMENT_SIZE] cells, linked to the next segment and, until
 * [cleanPrev] lets go, to the one before.
 */
class ChannelSegment(@JvmField val id: Long, @JvmField var previous: ChannelSegment?) {
    @JvmField
    val cells = arrayOfNulls<Any?>(SEGMENT_SIZE)

    @JvmField
    var next: ChannelSegment? = null

    /** Lets go of the segment before, so the ones that receivers are past can be collected. */
    fun cleanPrev() {
        previous = null
    }
}
