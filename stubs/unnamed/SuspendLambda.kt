// Stand-in for the standard library's SuspendLambda: the base of a suspending body's state machine.
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * A suspending body: [invokeSuspend] runs it from the label it last saved, and each resume
 * through [resumeWith] hands the body's outcome, once it has one, to [completion].
 */
abstract class SuspendLambda(private val completion: Continuation?) : Continuation {
    override val context: CoroutineContext
        get() = completion!!.context

    abstract fun create(receiver: Any?, completion: Continuation?): Continuation

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Any?) {
        // A throw out of the body is its failure, so it reaches the completion as a Failure.
        val outcome = try {
            invokeSuspend(result)
        } catch (exception: Throwable) {
            Failure(exception)
        }
        if (outcome !== COROUTINE_SUSPENDED) {
            completion!!.resumeWith(outcome)
        }
    }
}
