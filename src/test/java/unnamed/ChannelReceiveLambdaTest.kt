package unnamed

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import unnamed.EventKind.Progress
import unnamed.EventKind.ProgressFinish

/**
 * Starts the body as the example does, on PendingActions with a BufferedChannel and a
 * MutexImpl, and reads its outcome from the StandaloneCoroutine it runs on.
 */
@Timeout(10)
class ChannelReceiveLambdaTest {
    private val ran = ArrayList<String>()
    private val actions = HashMap<Pair<Int, EventKind>, () -> Unit>()
    private val params = PendingActions(actions, BufferedChannel(), MutexImpl())
    private var pauses = 0

    // The context's own delay: it counts the pauses and resumes at once, on the sender's thread.
    // It is found under the interceptor's key, as the body looks for it.
    private val counting = object :
        AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor, Delay {
        override fun <T> interceptContinuation(continuation: Continuation<T>) = continuation

        override fun scheduleResumeAfterDelay(cont: CancellableContinuationImpl) {
            pauses++
            cont.resumeWith(Unit)
        }
    }

    private fun action(id: Int, kind: EventKind) {
        actions[Pair(id, kind)] = { ran.add("$kind $id") }
    }

    private fun send(id: Int, kind: EventKind, target: PendingActions = params) = target.keys.send(Pair(id, kind))

    private fun start(
        context: CoroutineContext = EmptyCoroutineContext,
        target: PendingActions = params,
    ): StandaloneCoroutine {
        val scope = StandaloneCoroutine(context)
        ChannelReceiveLambda(target, null).invoke(scope, scope)
        return scope
    }

    @Test
    fun runsTheActionOfEachKeyInOrderUntilTheChannelCloses() {
        action(1, Progress)
        action(1, ProgressFinish)
        action(2, Progress)
        action(3, ProgressFinish)
        send(1, Progress)
        send(2, Progress)
        val scope = start()
        // Once a receive has claimed a cell past the keys sent, it waits there for the next send.
        while (BufferedChannel.RECEIVERS.get(params.keys) <= params.keys.sendersCounter) {
            Thread.sleep(1)
        }
        send(3, ProgressFinish)
        params.keys.close()

        assertSame(Unit, scope.join())
        assertEquals(listOf("ProgressFinish 1", "Progress 2", "ProgressFinish 3"), ran)
        assertEquals(emptyMap<Pair<Int, EventKind>, () -> Unit>(), actions)
    }

    @Test
    fun pausesAfterARunOrAFailureButNotForAKeyWithoutAction() {
        action(1, Progress)
        actions[Pair(2, Progress)] = { throw IllegalStateException("action 2") }
        action(3, Progress)
        val scope = start(counting)
        send(1, Progress)
        send(1, Progress)
        assertEquals(1, pauses)
        send(2, Progress)
        assertEquals(2, pauses)
        send(3, Progress)
        params.keys.close()

        assertSame(Unit, scope.join())
        assertEquals(listOf("Progress 1", "Progress 3"), ran)
        assertEquals(3, pauses)
    }

    @Test
    fun closingWithACauseFailsTheBodyWithIt() {
        // One body waits for a key when the channel closes, the other is still in its pause.
        val waiting = start()
        val waitingCause = IllegalStateException("closed while waiting")
        params.keys.close(waitingCause)
        assertSame(waitingCause, assertThrows(IllegalStateException::class.java) { waiting.join() })

        val other = PendingActions(actions, BufferedChannel(), MutexImpl())
        action(1, Progress)
        send(1, Progress, other)
        val pausing = start(target = other)
        val pausingCause = IllegalStateException("closed while pausing")
        other.keys.close(pausingCause)
        assertSame(pausingCause, assertThrows(IllegalStateException::class.java) { pausing.join() })
    }

    @Test
    fun takesNoActionWhileTheLockIsHeldElsewhere() {
        action(1, Progress)
        val scope = start(counting)
        params.lock.lock(StandaloneCoroutine(EmptyCoroutineContext))
        send(1, Progress)
        assertEquals(emptyList<String>(), ran)
        params.lock.unlock(null)
        assertEquals(listOf("Progress 1"), ran)
        params.keys.close()

        assertSame(Unit, scope.join())
    }
}
