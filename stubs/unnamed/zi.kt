// Stand-in for zi of the shrunk coroutine runtime: a coroutine context, its elements by key.
package unnamed

/**
 * A context: [f] gives its element for a key, or null when it has none.
 */
fun interface zi {
    fun f(key: Any): Any?

    companion object {
        /** The key of the element that resumes coroutines; a delay is looked up under it. */
        @JvmField
        val f: Any = Any()
    }
}
