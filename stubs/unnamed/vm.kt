// Stand-in for vm of the shrunk coroutine runtime: an action with no arguments.
package unnamed

/**
 * An action; [a] runs it.
 */
fun interface vm {
    fun a(): Any?
}
