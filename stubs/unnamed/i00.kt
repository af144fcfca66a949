// Stand-in for i00 of the shrunk coroutine runtime: a handle that can be disposed.
package unnamed

/**
 * A handle; [a] disposes it.
 */
fun interface i00 {
    fun a()

    companion object {
        /** The handle that holds nothing. */
        @JvmField
        val d: i00 = i00 {}
    }
}
