// Stand-in for the standard library's Continuation, resumed here with raw results.
package unnamed

import kotlin.coroutines.CoroutineContext

/**
 * A continuation: [context] is the context it runs in, and [resumeWith] resumes it with a
 * value, or with a [Failure] for a failure.
 */
interface Continuation {
    val context: CoroutineContext

    fun resumeWith(result: Any?)
}

/** The continuation resumes go through: with no dispatchers here, the continuation itself. */
fun Continuation.intercepted(): Continuation = this
