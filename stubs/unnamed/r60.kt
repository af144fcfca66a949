// Stand-in for r60 of the shrunk coroutine runtime: a failed result, carrying its cause.
package unnamed

/**
 * A failed result with its [cause].
 */
class r60(@JvmField val cause: Throwable)
