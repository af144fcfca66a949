// Stand-in for Delay of kotlinx.coroutines: a delay that resumes a continuation later.
package unnamed

/**
 * A delay: [scheduleResumeAfterDelay] resumes the continuation with [Unit] once its pause has
 * passed.
 */
fun interface Delay {
    fun scheduleResumeAfterDelay(cont: CancellableContinuationImpl)
}
