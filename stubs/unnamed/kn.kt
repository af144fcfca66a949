// Stand-in for kn of the shrunk coroutine runtime: a suspending body that can be started.
package unnamed

/**
 * A body started with a receiver and the continuation that gets its outcome.
 */
interface kn {
    fun f(receiver: Any?, completion: Any?): Any?
}
