// Stand-in for MutexImpl of kotlinx.coroutines: a fair mutex for coroutines.
package unnamed

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * A fair mutex: a coroutine that finds it held waits in line, and [unlock] hands it to the
 * first.
 */
class MutexImpl {
    private var locked = false
    private val waiting = ArrayDeque<Continuation>()

    /** Takes the lock and returns [Unit], or queues [owner] and returns the suspension. */
    @Synchronized
    fun lock(owner: Continuation): Any? {
        if (!locked) {
            locked = true
            return Unit
        }
        waiting.addLast(owner)
        return COROUTINE_SUSPENDED
    }

    /** Hands the lock to the first in line and resumes it, or frees it when none waits. */
    fun unlock(owner: Any?) {
        val next = synchronized(this) {
            waiting.removeFirstOrNull().also { locked = it != null }
        }
        // Resumed outside the monitor, since the resume runs that coroutine on.
        next?.resumeWith(Unit)
    }
}
