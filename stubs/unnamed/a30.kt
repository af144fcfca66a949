// Stand-in for a30 of the shrunk coroutine runtime: a pair with value equality.
package unnamed

/**
 * A pair of [d] and [e], equal to any pair of equal values.
 */
data class a30(val d: Any?, val e: Any?)
