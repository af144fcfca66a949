// Stand-in for rd0 of the shrunk coroutine runtime: gives the suspension point of a receive.
package unnamed

/**
 * Gives the suspension point a receive waits in.
 */
object rd0 {
    fun o(c: cf): mb = mb(c, 1)
}
