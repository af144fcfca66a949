// Stand-in for jp of the shrunk coroutine runtime: helpers for results and continuations.
package unnamed

/**
 * Helpers for results and continuations.
 */
object jp {
    /** Throws the cause when [result] is a failure. */
    fun t(result: Any?) {
        if (result is r60) {
            throw result.cause
        }
    }

    /** The continuation resumes go through: with no dispatchers here, [c] itself. */
    fun l(c: cf): cf = c
}
