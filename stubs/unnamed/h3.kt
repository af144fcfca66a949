// Stand-in for h3 of the shrunk coroutine runtime: throws an IllegalStateException.
package unnamed

/**
 * Holds [s], which fails a state that cannot be.
 */
object h3 {
    fun s(message: String): Nothing = throw IllegalStateException(message)
}
