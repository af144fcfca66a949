// Stand-in for rb0 of the shrunk coroutine runtime: the base of a suspending body's state machine.
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * A suspending body: [k] runs it from the label it last saved, and each resume through [e]
 * hands the body's outcome, once it has one, to [completion].
 */
abstract class rb0(private val completion: cf?) : cf {
    override val h: CoroutineContext
        get() = completion!!.h

    abstract fun j(receiver: Any?, completion: cf?): cf

    abstract fun k(result: Any?): Any?

    override fun e(result: Any?) {
        // A throw out of the body is its failure, so it reaches the completion as an r60.
        val outcome = try {
            k(result)
        } catch (failure: Throwable) {
            r60(failure)
        }
        if (outcome !== COROUTINE_SUSPENDED) {
            completion!!.e(outcome)
        }
    }
}
