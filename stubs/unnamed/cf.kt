// Stand-in for cf of the shrunk coroutine runtime: a continuation, resumed once with a result.
package unnamed

import kotlin.coroutines.CoroutineContext

/**
 * A continuation: [h] is the context it runs in, and [e] resumes it with a value, or with an
 * [r60] for a failure.
 */
interface cf {
    val h: CoroutineContext

    fun e(result: Any?)
}
