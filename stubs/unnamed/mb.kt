// Stand-in for mb of the shrunk coroutine runtime: one suspension point of a coroutine.
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.DisposableHandle

/**
 * One suspension point of [delegate]: resumed once through [e] or [y]. When [s] has already
 * reported the suspension, the resume passes its result on to [delegate]; else [s] returns it.
 */
class mb(private val delegate: cf, resumeMode: Int) : cf {
    override val h: CoroutineContext = delegate.h

    // Holds a k00 until resumed, then the result.
    @Volatile
    @JvmField
    var state: Any? = UNDECIDED

    @Volatile
    @JvmField
    var parentHandle: DisposableHandle? = null

    override fun e(result: Any?) {
        while (true) {
            val current = state
            if (current !is k00) {
                throw IllegalStateException("Already resumed, but proposed with $result")
            }
            if (y8.a.compareAndSwapObject(this, k, current, result)) {
                // Only a suspension already reported by s() leaves the result to the delegate.
                if (current === SUSPENDED) {
                    delegate.e(result)
                }
                return
            }
        }
    }

    /** Resumes with [value]; there is no cancellation here, so [onCancellation] never runs. */
    fun y(value: Any?, onCancellation: ((Throwable) -> Unit)?) = e(value)

    /** Gives the result if resumed already, else marks the suspension so a resume goes on. */
    fun s(): Any? {
        if (y8.a.compareAndSwapObject(this, k, UNDECIDED, SUSPENDED)) {
            return COROUTINE_SUSPENDED
        }
        val result = state
        jp.t(result)
        return result
    }

    /** This runtime has no parent jobs, so no handle is installed. */
    fun t(): DisposableHandle? = null

    /** No reused continuation is ever claimed here, so there is none to release. */
    fun x() {}

    companion object {
        private val UNDECIDED = k00()
        private val SUSPENDED = k00()

        /** The offset of [state]. */
        @JvmField
        val k: Long = y8.a.objectFieldOffset(mb::class.java.getDeclaredField("state"))

        /** The offset of [parentHandle]. */
        @JvmField
        val j: Long = y8.a.objectFieldOffset(mb::class.java.getDeclaredField("parentHandle"))
    }
}
