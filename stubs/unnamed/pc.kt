// Stand-in for pc of the shrunk coroutine runtime: the failure of a receive from a closed channel.
package unnamed

/**
 * Thrown by a receive from a channel closed without a cause.
 */
class pc(message: String) : IllegalStateException(message)
