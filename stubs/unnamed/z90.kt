// Stand-in for z90 of the shrunk coroutine runtime: whether stack traces of rethrown causes are rebuilt.
package unnamed

/**
 * [a] tells whether a rethrown cause gets its stack trace rebuilt: never here.
 */
object z90 {
    @JvmField
    val a: Boolean = false
}
