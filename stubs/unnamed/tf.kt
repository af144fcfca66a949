// Stand-in for tf of the shrunk coroutine runtime: a started coroutine, the scope a body runs in.
package unnamed

import java.util.concurrent.CountDownLatch
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/**
 * A started coroutine with the context [h]: it records the outcome it is resumed with, and
 * [join] waits for that outcome.
 */
class tf(override val h: CoroutineContext) : cf, CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = h

    private val finished = CountDownLatch(1)

    @Volatile
    private var outcome: Any? = null

    override fun e(result: Any?) {
        outcome = result
        finished.countDown()
    }

    /** Waits for the outcome, then returns it, or throws the failure it carries. */
    fun join(): Any? {
        finished.await()
        jp.t(outcome)
        return outcome
    }
}
