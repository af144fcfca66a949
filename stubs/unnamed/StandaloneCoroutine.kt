// Stand-in for StandaloneCoroutine of kotlinx.coroutines: a started coroutine and its scope.
package unnamed

import java.util.concurrent.CountDownLatch
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * A started coroutine with the [context]: it records the outcome it is resumed with, and
 * [join] waits for that outcome.
 */
class StandaloneCoroutine(override val context: CoroutineContext) : Continuation, CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = context

    private val finished = CountDownLatch(1)

    @Volatile
    private var outcome: Any? = null

    override fun resumeWith(result: Any?) {
        outcome = result
        finished.countDown()
    }

    /** Waits for the outcome, then returns it, or throws the failure it carries. */
    fun join(): Any? {
        finished.await()
        throwOnFailure(outcome)
        return outcome
    }
}
