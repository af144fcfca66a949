// Stand-in for kh of the shrunk coroutine runtime: a delay that resumes a continuation later.
package unnamed

/**
 * A delay: [a] resumes the continuation with [Unit] once its pause has passed.
 */
fun interface kh {
    fun a(cont: mb)
}
