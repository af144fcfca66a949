// Stand-in for je0 of the shrunk coroutine runtime: holds the unit value.
package unnamed

/**
 * Holds [a], the value of a result that carries nothing.
 */
object je0 {
    @JvmField
    val a: Unit = Unit
}
