package unnamed

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.NonDisposableHandle
import kotlinx.coroutines.channels.ClosedReceiveChannelException

import sun.misc.Unsafe

/**
 * Coroutine body that takes keys from the channel in [params], removes and runs the matching
 * action under the lock from [params], and pauses after each run or failure.
 */
class ChannelReceiveLambda(@JvmField val params: e8, completion: cf?) : rb0(completion), (Any?, Any?) -> Any? {

    /**
     * These fields carry the loop state across suspensions, and label picks where k resumes.
     */
    @JvmField
    var iterator: va? = null

    @JvmField
    var key: Pair<*, *>? = null

    @JvmField
    var job: pz? = null

    @JvmField
    var state: e8? = null

    @JvmField
    var label: Byte = 0

    override fun invoke(receiver: Any?, completion: Any?): Any? {
        // A fresh instance is built for each start, so no state from an earlier run is reused.
        return (j(receiver as CoroutineScope, completion as cf) as ChannelReceiveLambda).k(Unit)
    }

    override fun j(receiver: Any?, completion: cf?): cf {
        return ChannelReceiveLambda(params, completion)
    }

    // NonDisposableHandle, set in place of a disposed parent handle, is internal API.
    @OptIn(InternalCoroutinesApi::class)
    override fun k(result: Any?): Any? {
        var pausing: va? = null
        var owner: e8? = null
        var lock: pz? = null
        var entry: Pair<*, *>? = null
        var current: va? = null
        var hasNextResult: Any? = null
        var receiving: va? = null
        var step: Int
        // Label 0 starts the loop, 1 resumes after hasNext, 2 after the lock, and 3 after the
        // pause.
        when (label.toInt()) {
            0 -> {
                jp.t(result)
                receiving = va(params.c)
                step = 0
            }
            1 -> {
                current = this.iterator
                jp.t(result)
                hasNextResult = result
                step = 1
            }
            2 -> {
                owner = this.state
                lock = this.job
                entry = this.key
                current = this.iterator
                // A failed resume result is handled like a failed run: it goes to the pause and
                // does not end the coroutine.
                step = try {
                    jp.t(result)
                    2
                } catch (e: Exception) {
                    3
                }
            }
            3 -> {
                pausing = this.iterator
                jp.t(result)
                step = 4
            }
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
            }
        }
        main@ while (true) {
            next@ do {
                pause@ do {
                    when (step) {
                        0 -> {
                            this.iterator = receiving
                            this.key = null
                            this.job = null
                            this.state = null
                            this.label = 1
                            val channel = receiving!!.f
                            val element = receiving.d
                            // Wait for the next key from the channel.
                            received@ do {
                                // Only ya.p or ya.l mean nothing is buffered; any other value is
                                // an element already received, so hasNext is true at once.
                                if (element === ya.p || element === ya.l) {
                                    var segment = wa.g.get(channel) as ub
                                    while (true) {
                                        // Once i reports true, the iterator is marked with ya.l,
                                        // and hasNext either throws the stored cause or yields
                                        // false.
                                        if (channel.i(wa.b.get(channel), true)) {
                                            receiving.d = ya.l
                                            val cause = wa.i.get(channel) as Throwable?
                                            if (cause != null) {
                                                throw cause
                                            }
                                            hasNextResult = false
                                            break
                                        }
                                        // Each receive claims a fresh index. With a segment size
                                        // of 32, index 70 maps to segment 2, position 6.
                                        val index = wa.c.getAndIncrement(channel)
                                        val segmentId = index / ya.b
                                        val position = (index % ya.b).toInt()
                                        val target: ub = if (segment.d != segmentId) {
                                            // A null segment from d means this index cannot be
                                            // used, so the loop claims another.
                                            channel.d(segmentId, segment) ?: continue
                                        } else {
                                            segment
                                        }
                                        val outcome = channel.s(target, position, index, null)
                                        // Without a waiter, ya.m cannot come back.
                                        if (outcome === ya.m) {
                                            error("unreachable")
                                        }
                                        if (outcome !== ya.o) {
                                            // ya.n means nothing is ready yet, so the same cell is
                                            // retried with the iterator registered as the waiter.
                                            if (outcome === ya.n) {
                                                // No element yet: register as waiter and suspend.
                                                val cont = rd0.o(jp.l(this))
                                                registered@ do {
                                                    try {
                                                        receiving.e = cont
                                                        var retry = channel.s(target, position, index, receiving)
                                                        if (retry === ya.m) {
                                                            receiving.a(target, position)
                                                        } else {
                                                            if (retry === ya.o) {
                                                                // The segment is touched through a() only when the
                                                                // index is below g().
                                                                if (index < channel.g()) {
                                                                    target.a()
                                                                }
                                                                var nextSegment = wa.g.get(channel) as ub
                                                                while (true) {
                                                                    if (channel.i(wa.b.get(channel), true)) {
                                                                        val waiter = receiving.e
                                                                        receiving.e = null
                                                                        receiving.d = ya.l
                                                                        val cause = wa.i.get(channel) as Throwable?
                                                                        if (cause == null) {
                                                                            waiter.e(false)
                                                                            break@registered
                                                                        }
                                                                        waiter.e(r60(cause))
                                                                        break@registered
                                                                    }
                                                                    val nextIndex = wa.c.getAndIncrement(channel)
                                                                    val nextSegmentId = nextIndex / ya.b
                                                                    val nextPosition = (nextIndex % ya.b).toInt()
                                                                    val nextTarget: ub = if (nextSegment.d != nextSegmentId) {
                                                                        channel.d(nextSegmentId, nextSegment) ?: continue
                                                                    } else {
                                                                        nextSegment
                                                                    }
                                                                    retry = channel.s(nextTarget, nextPosition, nextIndex, receiving)
                                                                    if (retry === ya.m) {
                                                                        receiving.a(nextTarget, nextPosition)
                                                                        break@registered
                                                                    }
                                                                    if (retry === ya.o) {
                                                                        if (nextIndex < channel.g()) {
                                                                            nextTarget.a()
                                                                        }
                                                                        nextSegment = nextTarget
                                                                        continue
                                                                    }
                                                                    // With a waiter passed, ya.n cannot come back.
                                                                    if (retry === ya.n) {
                                                                        throw IllegalStateException("unexpected")
                                                                    }
                                                                    nextTarget.a()
                                                                    break
                                                                }
                                                            } else {
                                                                target.a()
                                                            }
                                                            // The element is stored and the waiter is cleared
                                                            // before resuming with true, so step 1 reads it.
                                                            receiving.d = retry
                                                            receiving.e = null
                                                            cont.y(true, null)
                                                        }
                                                    } catch (e: Throwable) {
                                                        cont.x()
                                                        throw e
                                                    }
                                                } while (false)
                                                hasNextResult = cont.s()
                                                break@received
                                            }
                                            target.a()
                                            receiving.d = outcome
                                            hasNextResult = true
                                            break
                                        }
                                        if (index < channel.g()) {
                                            target.a()
                                        }
                                        segment = target
                                    }
                                } else {
                                    hasNextResult = true
                                }
                            } while (false)
                            // A hasNext that did not suspend goes straight on to step 1 without
                            // returning.
                            if (hasNextResult !== COROUTINE_SUSPENDED) {
                                current = receiving
                                step = 1
                                continue@main
                            }
                            return COROUTINE_SUSPENDED
                        }
                        1 -> {
                            // A false result ends the loop, and the coroutine completes with
                            // Unit.
                            if (hasNextResult as Boolean) {
                                val element = current!!.d
                                // ya.p marks the element as already taken, so the next hasNext
                                // must receive afresh. Seeing ya.p here means hasNext was skipped.
                                if (element !== ya.p) {
                                    current.d = ya.p
                                    // ya.l marks a closed iterator. The stored close cause is
                                    // thrown, or a ClosedReceiveChannelException when there is
                                    // none.
                                    if (element !== ya.l) {
                                        entry = element as Pair<*, *>
                                        try {
                                            // The fields are saved before lock.c so that a resume
                                            // at label 2 can restore the key, lock and params.
                                            lock = params.d
                                            this.iterator = current
                                            this.key = entry
                                            this.job = lock
                                            this.state = params
                                            this.label = 2
                                            // When the lock is taken without suspending, execution
                                            // goes straight on to step 2.
                                            if (lock.c(this) !== COROUTINE_SUSPENDED) {
                                                owner = params
                                                step = 2
                                                continue@main
                                            }
                                            return COROUTINE_SUSPENDED
                                        } catch (e: Exception) {
                                            step = 3
                                            continue@main
                                        }
                                    }
                                    val channel = current.f
                                    val cause = wa.i.get(channel) as Throwable?
                                    val error = cause ?: ClosedReceiveChannelException("Channel was closed")
                                    throw error
                                }
                                error("`hasNext()` has not been invoked")
                            }
                            return Unit
                        }
                        2 -> {
                            receiving = current
                            failed@ do {
                                // Under the lock, take the action for the key; a progress key
                                // prefers the action of its finish key.
                                val action: (() -> Unit)? = try {
                                    val id = (entry!!.first as Number).toInt()
                                    val kind = entry.second as EventKind
                                    // Removing the entry consumes it, so a key whose action is
                                    // gone or was never added yields null. For a Progress key with
                                    // id 5, the entries for (5, Progress) and (5, ProgressFinish)
                                    // are both removed, and the finish action wins when present.
                                    val found = owner!!.b.remove(entry)
                                    if (found == null) {
                                        null
                                    } else if (kind == EventKind.Progress) {
                                        val finishKey = Pair(id, EventKind.ProgressFinish)
                                        owner.b.remove(finishKey) ?: found
                                    } else {
                                        found
                                    }
                                } catch (e: Throwable) {
                                    // The lock is released before the failure goes on. An
                                    // Exception then ends in the pause, while any other Throwable
                                    // propagates out of the coroutine.
                                    try {
                                        lock!!.d(null)
                                        throw e
                                    } catch (e2: Exception) {
                                        break@failed
                                    }
                                }
                                try {
                                    lock!!.d(null)
                                    // The lock is released before the action runs, so the action
                                    // never runs under the lock. A missing action skips the pause
                                    // and goes straight to the next key; a run or a thrown
                                    // Exception leads to the pause.
                                    if (action != null) {
                                        action()
                                        pausing = receiving
                                        break@pause
                                    }
                                    break@next
                                } catch (e: Exception) {
                                }
                            } while (false)
                            current = receiving
                            step = 3
                            continue@main
                        }
                        // Step 3 is where every failure path joins the pause.
                        3 -> pausing = current
                        else -> {
                            // Step 4 follows a finished pause and restarts the receive at step 0.
                            receiving = pausing
                            break@next
                        }
                    }
                } while (false)
                // Pause through the context's delay before taking the next key.
                this.iterator = pausing
                this.key = null
                this.job = null
                this.state = null
                this.label = 3
                val cont = mb(jp.l(this), 1)
                val parentHandle = cont.t()
                if (parentHandle != null) {
                    val unsafe: Unsafe = y8.a
                    // The parent handle is disposed and replaced with NonDisposableHandle only
                    // while the state at mb.k is not a k00.
                    if (unsafe.getObjectVolatile(cont, mb.k) !is k00) {
                        parentHandle.dispose()
                        unsafe.putObjectVolatile(cont, mb.j, NonDisposableHandle)
                    }
                }
                val contextElement = cont.h[ContinuationInterceptor]
                // The context's own kh is used when there is one, and xg.a otherwise.
                val scheduler = contextElement as? kh ?: xg.a
                scheduler.a(cont)
                // Any result that is not a suspension is folded into Unit, so the next check only
                // tests for suspension.
                var pauseResult = cont.s()
                if (pauseResult !== COROUTINE_SUSPENDED) {
                    pauseResult = Unit
                }
                if (pauseResult === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                step = 4
                continue@main
            } while (false)
            // The loop only leaves through a suspension, a false hasNext, or a thrown error.
            step = 0
        }
    }
}
