// Stand-in for CancellableContinuationImpl of kotlinx.coroutines: one suspension point.
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.DisposableHandle

/**
 * One suspension point of [delegate]: resumed once through [resumeWith] or [resume]. When
 * [getResult] has already reported the suspension, the resume passes its result on to
 * [delegate]; else [getResult] returns it.
 */
class CancellableContinuationImpl(private val delegate: Continuation, resumeMode: Int) : Continuation {
    override val context: CoroutineContext = delegate.context

    // Holds a NotCompleted until resumed, then the result.
    @Volatile
    @JvmField
    var state: Any? = UNDECIDED

    @Volatile
    @JvmField
    var parentHandle: DisposableHandle? = null

    override fun resumeWith(result: Any?) {
        while (true) {
            val current = state
            if (current !is NotCompleted) {
                throw IllegalStateException("Already resumed, but proposed with $result")
            }
            if (UnsafeAccess.unsafe.compareAndSwapObject(this, STATE_OFFSET, current, result)) {
                // Only a suspension already reported by getResult() leaves the result to the
                // delegate.
                if (current === SUSPENDED) {
                    delegate.resumeWith(result)
                }
                return
            }
        }
    }

    /** Resumes with [value]; there is no cancellation here, so [onCancellation] never runs. */
    fun resume(value: Any?, onCancellation: ((Throwable) -> Unit)?) = resumeWith(value)

    /** Gives the result if resumed already, else marks the suspension so a resume goes on. */
    fun getResult(): Any? {
        if (UnsafeAccess.unsafe.compareAndSwapObject(this, STATE_OFFSET, UNDECIDED, SUSPENDED)) {
            return COROUTINE_SUSPENDED
        }
        val result = state
        throwOnFailure(result)
        return result
    }

    /** This runtime has no parent jobs, so no handle is installed. */
    fun installParentHandle(): DisposableHandle? = null

    /** No reused continuation is ever claimed here, so there is none to release. */
    fun releaseClaimedReusableContinuation() {}

    companion object {
        private val UNDECIDED = NotCompleted()
        private val SUSPENDED = NotCompleted()

        /** The offset of [state]. */
        @JvmField
        val STATE_OFFSET: Long =
            UnsafeAccess.unsafe.objectFieldOffset(CancellableContinuationImpl::class.java.getDeclaredField("state"))

        /** The offset of [parentHandle]. */
        @JvmField
        val PARENT_HANDLE_OFFSET: Long =
            UnsafeAccess.unsafe.objectFieldOffset(CancellableContinuationImpl::class.java.getDeclaredField("parentHandle"))
    }
}

/** Gives the suspension point a receive waits in. */
fun getOrCreateCancellableContinuation(delegate: Continuation): CancellableContinuationImpl =
    CancellableContinuationImpl(delegate, 1)
