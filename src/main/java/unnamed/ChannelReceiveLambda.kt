/*
 * Runs a loop that takes keys from a channel, removes the matching action from a map while holding
 * a mutex, runs it, and then pauses through the context's Delay before taking the next key.
 * ChannelReceiveLambda is the state machine for that loop. invokeSuspend turns the resume label
 * into an internal step, then a labelled loop moves through step 0 (wait for a key), step 1 (check
 * the hasNext result), step 2 (remove the action under the lock), step 3 (go to the pause) and
 * step 4 (resume after the pause). Before each suspension the iterator, key, lock and params are
 * saved in fields together with a new label, so the next resume can restore them.
 */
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
class ChannelReceiveLambda(@JvmField val params: PendingActions, completion: Continuation?) :
    SuspendLambda(completion), (Any?, Any?) -> Any? {

    /**
     * These fields carry the loop state across suspensions, and label picks where
     * invokeSuspend resumes.
     */
    @JvmField
    var iterator: BufferedChannelIterator? = null

    /**
     * Holds the key whose lock request may suspend, so a resume at label 2 knows which action to
     * remove. It is set to null whenever the label becomes 1 or 3.
     */
    @JvmField
    var key: Pair<*, *>? = null

    /**
     * Holds the mutex that was requested, so the resume at label 2 can unlock the same instance.
     */
    @JvmField
    var lock: MutexImpl? = null

    /**
     * Holds the params instance whose actions map is changed under the lock. Like key and lock, it
     * is only non-null while label is 2.
     */
    @JvmField
    var owner: PendingActions? = null

    /**
     * 0 means a fresh start, 1 a suspended hasNext, 2 a suspended lock request, and 3 a suspended
     * pause. Any other value makes invokeSuspend fail.
     */
    @JvmField
    var label: Byte = 0

    override fun invoke(receiver: Any?, completion: Any?): Any? {
        // Makes a new instance through create and starts it at once with Unit, so each call runs
        // its own loop from label 0. An argument of the wrong type fails the cast with a
        // ClassCastException.
        return (create(receiver as CoroutineScope, completion as Continuation) as ChannelReceiveLambda).invokeSuspend(Unit)
    }

    override fun create(receiver: Any?, completion: Continuation?): Continuation {
        // Only params is carried over; the new instance starts with label 0 and empty state
        // fields.
        return ChannelReceiveLambda(params, completion)
    }

    // NonDisposableHandle, set in place of a disposed parent handle, is internal API.
    @OptIn(InternalCoroutinesApi::class)
    override fun invokeSuspend(result: Any?): Any? {
        // These locals stand in for the fields while the coroutine is running. receiving and
        // current hold the iterator for steps 0 and 1, pausing holds it for the pause, and entry,
        // lock and owner are only filled for step 2.
        var pausing: BufferedChannelIterator? = null
        var owner: PendingActions? = null
        var lock: MutexImpl? = null
        var entry: Pair<*, *>? = null
        var current: BufferedChannelIterator? = null
        var hasNextResult: Any? = null
        var receiving: BufferedChannelIterator? = null
        var step: Int
        // Each label restores the locals that its step needs and picks the step to continue at. A
        // failed result is rethrown through throwOnFailure, except at label 2, where it is
        // handled.
        when (label.toInt()) {
            0 -> {
                throwOnFailure(result)
                receiving = BufferedChannelIterator(params.keys)
                step = 0
            }
            1 -> {
                current = this.iterator
                throwOnFailure(result)
                hasNextResult = result
                step = 1
            }
            2 -> {
                owner = this.owner
                lock = this.lock
                entry = this.key
                current = this.iterator
                // If the suspended lock request failed, step 3 goes straight to the pause. It does
                // not call unlock and does not remove any action.
                step = try {
                    throwOnFailure(result)
                    2
                } catch (e: Exception) {
                    3
                }
            }
            3 -> {
                pausing = this.iterator
                throwOnFailure(result)
                step = 4
            }
            else -> {
                error("call to 'resume' before 'invoke' with coroutine")
            }
        }
        // Each pass takes one key. Step 0 or 1 returns or finishes the loop, step 2 reaches the
        // pause or goes back to step 0, and after the pause the code below sets step to 0 for the
        // next key.
        main@ while (true) {
            next@ do {
                pause@ do {
                    when (step) {
                        0 -> {
                            // The fields are saved and label is set to 1 before the receive is
                            // tried, because a suspension inside it returns straight out of
                            // invokeSuspend.
                            this.iterator = receiving
                            this.key = null
                            this.lock = null
                            this.owner = null
                            this.label = 1
                            val channel = receiving!!.channel
                            val element = receiving.receiveResult
                            // Wait for the next key from the channel.
                            received@ do {
                                // Only NO_RECEIVE_RESULT or CHANNEL_CLOSED mean nothing is
                                // buffered; any other value is an element already received, so
                                // hasNext is true at once.
                                if (element === NO_RECEIVE_RESULT || element === CHANNEL_CLOSED) {
                                    // This starts the search from the channel's current receive
                                    // segment. It advances only when a cell cannot be used.
                                    var segment = BufferedChannel.RECEIVE_SEGMENT.get(channel)
                                    while (true) {
                                        // Once isClosed reports true, the iterator is marked with
                                        // CHANNEL_CLOSED, and hasNext either throws the stored
                                        // cause or yields false.
                                        if (channel.isClosed(BufferedChannel.SENDERS_AND_CLOSED.get(channel), true)) {
                                            receiving.receiveResult = CHANNEL_CLOSED
                                            val cause = BufferedChannel.CLOSE_CAUSE.get(channel)
                                            if (cause != null) {
                                                throw cause
                                            }
                                            hasNextResult = false
                                            break
                                        }
                                        // Each attempt claims a new cell index from the shared
                                        // receivers counter. The index is split into segment and
                                        // cell: an index of 2 * SEGMENT_SIZE + 3 gives segment 2,
                                        // position 3.
                                        val index = BufferedChannel.RECEIVERS.getAndIncrement(channel)
                                        val segmentId = index / SEGMENT_SIZE
                                        val position = (index % SEGMENT_SIZE).toInt()
                                        val target: ChannelSegment = if (segment.id != segmentId) {
                                            // A null segment from findSegmentReceive means this
                                            // index cannot be used, so the loop claims another.
                                            channel.findSegmentReceive(segmentId, segment) ?: continue
                                        } else {
                                            segment
                                        }
                                        // The first attempt passes no waiter. If an element is
                                        // already in the cell, it is taken without suspending.
                                        val outcome = channel.updateCellReceive(target, position, index, null)
                                        // Without a waiter, SUSPEND cannot come back.
                                        if (outcome === SUSPEND) {
                                            error("unreachable")
                                        }
                                        if (outcome !== FAILED) {
                                            // SUSPEND_NO_WAITER means nothing is ready yet, so the
                                            // same cell is retried with the iterator registered as
                                            // the waiter.
                                            if (outcome === SUSPEND_NO_WAITER) {
                                                // No element yet: register as waiter and suspend.
                                                val cont = getOrCreateCancellableContinuation(intercepted())
                                                // This block runs once; break@registered leaves it
                                                // after the continuation has been resumed or parked.
                                                registered@ do {
                                                    try {
                                                        receiving.continuation = cont
                                                        // The same cell is tried again, now with the
                                                        // iterator as the waiter, so a sender can resume
                                                        // cont later.
                                                        var retry = channel.updateCellReceive(target, position, index, receiving)
                                                        if (retry === SUSPEND) {
                                                            // The iterator is parked in this cell, and
                                                            // cancellation clears the cell. cont stays suspended
                                                            // until a sender or close resumes it.
                                                            receiving.invokeOnCancellation(target, position)
                                                        } else {
                                                            if (retry === FAILED) {
                                                                // The segment is touched through cleanPrev() only
                                                                // when the index is below sendersCounter.
                                                                if (index < channel.sendersCounter) {
                                                                    target.cleanPrev()
                                                                }
                                                                // The cell was lost between the two attempts, so the
                                                                // search continues with new indexes in the same way,
                                                                // each time passing the iterator as the waiter.
                                                                var nextSegment = BufferedChannel.RECEIVE_SEGMENT.get(channel)
                                                                while (true) {
                                                                    if (channel.isClosed(BufferedChannel.SENDERS_AND_CLOSED.get(channel), true)) {
                                                                        val waiter = receiving.continuation
                                                                        receiving.continuation = null
                                                                        receiving.receiveResult = CHANNEL_CLOSED
                                                                        val cause = BufferedChannel.CLOSE_CAUSE.get(channel)
                                                                        if (cause == null) {
                                                                            // A close without a cause resumes the waiter with
                                                                            // false, so the loop ends normally at step 1.
                                                                            waiter.resumeWith(false)
                                                                            break@registered
                                                                        }
                                                                        // A close with a cause makes the waiter's result a
                                                                        // failure carrying that cause.
                                                                        waiter.resumeWith(Failure(cause))
                                                                        break@registered
                                                                    }
                                                                    val nextIndex = BufferedChannel.RECEIVERS.getAndIncrement(channel)
                                                                    val nextSegmentId = nextIndex / SEGMENT_SIZE
                                                                    val nextPosition = (nextIndex % SEGMENT_SIZE).toInt()
                                                                    val nextTarget: ChannelSegment = if (nextSegment.id != nextSegmentId) {
                                                                        channel.findSegmentReceive(nextSegmentId, nextSegment) ?: continue
                                                                    } else {
                                                                        nextSegment
                                                                    }
                                                                    retry = channel.updateCellReceive(nextTarget, nextPosition, nextIndex, receiving)
                                                                    if (retry === SUSPEND) {
                                                                        receiving.invokeOnCancellation(nextTarget, nextPosition)
                                                                        break@registered
                                                                    }
                                                                    if (retry === FAILED) {
                                                                        if (nextIndex < channel.sendersCounter) {
                                                                            nextTarget.cleanPrev()
                                                                        }
                                                                        nextSegment = nextTarget
                                                                        continue
                                                                    }
                                                                    // With a waiter passed, SUSPEND_NO_WAITER cannot
                                                                    // come back.
                                                                    if (retry === SUSPEND_NO_WAITER) {
                                                                        throw IllegalStateException("unexpected")
                                                                    }
                                                                    // An element was taken from nextTarget, so its
                                                                    // earlier segments can be cleaned before the element
                                                                    // is stored below.
                                                                    nextTarget.cleanPrev()
                                                                    break
                                                                }
                                                            } else {
                                                                target.cleanPrev()
                                                            }
                                                            // When an element is taken without parking, it is
                                                            // stored in the iterator and cont is resumed with
                                                            // true right away, so getResult below does not
                                                            // suspend.
                                                            receiving.receiveResult = retry
                                                            receiving.continuation = null
                                                            cont.resume(true, null)
                                                        }
                                                    } catch (e: Throwable) {
                                                        // A throw before the continuation is settled
                                                        // releases its claim and then passes the exception
                                                        // on.
                                                        cont.releaseClaimedReusableContinuation()
                                                        throw e
                                                    }
                                                } while (false)
                                                // This is either a Boolean or COROUTINE_SUSPENDED.
                                                // In the second case, hasNext resumes this coroutine
                                                // later at label 1.
                                                hasNextResult = cont.getResult()
                                                break@received
                                            }
                                            // An element was taken on the first attempt without a
                                            // waiter. It is stored as receiveResult for step 1 to
                                            // read.
                                            target.cleanPrev()
                                            receiving.receiveResult = outcome
                                            hasNextResult = true
                                            break
                                        }
                                        // FAILED means the cell cannot be used. Its segment is
                                        // cleaned only when the index is below sendersCounter, and
                                        // the search then goes on from that segment.
                                        if (index < channel.sendersCounter) {
                                            target.cleanPrev()
                                        }
                                        segment = target
                                    }
                                } else {
                                    hasNextResult = true
                                }
                            } while (false)
                            // A ready result goes straight to step 1 without leaving
                            // invokeSuspend.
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
                                val element = current!!.receiveResult
                                // NO_RECEIVE_RESULT marks the element as already taken, so the
                                // next hasNext must receive afresh. Seeing NO_RECEIVE_RESULT here
                                // means hasNext was skipped.
                                if (element !== NO_RECEIVE_RESULT) {
                                    current.receiveResult = NO_RECEIVE_RESULT
                                    // CHANNEL_CLOSED marks a closed iterator. The stored close
                                    // cause is thrown, or a ClosedReceiveChannelException when
                                    // there is none.
                                    if (element !== CHANNEL_CLOSED) {
                                        // A channel element is expected to be a Pair of a numeric
                                        // id and an EventKind; step 2 casts both parts.
                                        entry = element as Pair<*, *>
                                        try {
                                            // The fields are saved before lock.lock so that a
                                            // resume at label 2 can restore the key, lock and
                                            // params.
                                            lock = params.lock
                                            this.iterator = current
                                            this.key = entry
                                            this.lock = lock
                                            this.owner = params
                                            this.label = 2
                                            // The coroutine itself is passed as the continuation.
                                            // If lock returns at once, step 2 goes on with the
                                            // lock held; if it suspends, the resume at label 2
                                            // takes over.
                                            if (lock.lock(this) !== COROUTINE_SUSPENDED) {
                                                owner = params
                                                step = 2
                                                continue@main
                                            }
                                            return COROUTINE_SUSPENDED
                                        } catch (e: Exception) {
                                            // An exception while asking for the lock skips the
                                            // removal and goes to the pause.
                                            step = 3
                                            continue@main
                                        }
                                    }
                                    val cause = BufferedChannel.CLOSE_CAUSE.get(current.channel)
                                    throw cause ?: ClosedReceiveChannelException("Channel was closed")
                                }
                                error("`hasNext()` has not been invoked")
                            }
                            // The loop ends when the channel closes without a cause; Unit becomes
                            // the result of the coroutine.
                            return Unit
                        }
                        2 -> {
                            // The iterator is moved into receiving so that it is still at hand
                            // after the pause.
                            receiving = current
                            failed@ do {
                                // Under the lock, take the action for the key; a progress key
                                // prefers the action of its finish key.
                                val action: (() -> Unit)? = try {
                                    // For example, the key (7, Progress) removes that entry and
                                    // then (7, ProgressFinish). If the finish action exists, it is
                                    // the one that runs, and both entries are gone from the map. A
                                    // key with no entry removes nothing.
                                    val id = (entry!!.first as Number).toInt()
                                    val kind = entry.second as EventKind
                                    val found = owner!!.actions.remove(entry)
                                    if (found == null) {
                                        null
                                    } else if (kind == EventKind.Progress) {
                                        val finishKey = Pair(id, EventKind.ProgressFinish)
                                        owner.actions.remove(finishKey) ?: found
                                    } else {
                                        found
                                    }
                                } catch (e: Throwable) {
                                    try {
                                        // If the removal throws, the lock is released first. An
                                        // Exception then leads to the pause without running
                                        // anything, while any other Throwable ends the coroutine.
                                        lock!!.unlock(null)
                                        throw e
                                    } catch (e2: Exception) {
                                        break@failed
                                    }
                                }
                                try {
                                    // The lock is released before the action runs, so the action
                                    // runs without holding it.
                                    lock!!.unlock(null)
                                    if (action != null) {
                                        action()
                                        pausing = receiving
                                        break@pause
                                    }
                                    // A key without an action goes back to step 0 at once, with no
                                    // pause.
                                    break@next
                                } catch (e: Exception) {
                                }
                            } while (false)
                            current = receiving
                            step = 3
                            continue@main
                        }
                        // Step 3 comes from a failure. It only sets the iterator for the pause and
                        // falls through to the pause code.
                        3 -> pausing = current
                        else -> {
                            // Step 4 runs after a resume at label 3. The iterator is restored, and
                            // break@next sends the loop back to step 0.
                            receiving = pausing
                            break@next
                        }
                    }
                } while (false)
                // Pause through the context's delay before taking the next key.
                this.iterator = pausing
                this.key = null
                this.lock = null
                this.owner = null
                this.label = 3
                val cont = CancellableContinuationImpl(intercepted(), 1)
                // If the continuation is already complete once the parent handle is installed, the
                // handle is disposed and replaced, so it no longer refers to the parent.
                val parentHandle = cont.installParentHandle()
                if (parentHandle != null) {
                    val unsafe: Unsafe = UnsafeAccess.unsafe
                    // The parent handle is disposed and replaced with NonDisposableHandle only
                    // while the state at STATE_OFFSET is not a NotCompleted.
                    if (unsafe.getObjectVolatile(cont, CancellableContinuationImpl.STATE_OFFSET) !is NotCompleted) {
                        parentHandle.dispose()
                        unsafe.putObjectVolatile(cont, CancellableContinuationImpl.PARENT_HANDLE_OFFSET, NonDisposableHandle)
                    }
                }
                // The context's own Delay is used when there is one, and DefaultDelay otherwise.
                val scheduler = cont.context[ContinuationInterceptor] as? Delay ?: DefaultDelay
                // scheduleResumeAfterDelay resumes cont later through the chosen Delay. That
                // resume enters invokeSuspend again at label 3.
                scheduler.scheduleResumeAfterDelay(cont)
                // Any result that is not a suspension is folded into Unit, so the next check only
                // tests for suspension.
                var pauseResult = cont.getResult()
                if (pauseResult !== COROUTINE_SUSPENDED) {
                    pauseResult = Unit
                }
                if (pauseResult === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
                // The pause ended without a suspension, so the code goes on directly as if it had
                // been resumed at label 3.
                step = 4
                continue@main
            } while (false)
            // Reached after a pause or after a key without an action. The next pass waits for
            // another key.
            step = 0
        }
    }
}
