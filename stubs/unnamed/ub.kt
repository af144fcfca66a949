// Stand-in for ub of the shrunk coroutine runtime: a segment of a channel's cells.
package unnamed

/**
 * The segment [d] of a channel: [ya.b] cells, linked to the next segment and, until [a] lets
 * go, to the one before.
 */
class ub(@JvmField val d: Long, @JvmField var previous: ub?) {
    @JvmField
    val cells = arrayOfNulls<Any?>(ya.b)

    @JvmField
    var next: ub? = null

    /** Lets go of the segment before, so the ones that receivers are past can be collected. */
    fun a() {
        previous = null
    }
}
