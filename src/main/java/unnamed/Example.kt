package unnamed

import kotlin.coroutines.EmptyCoroutineContext

/**
 * Runs the body over a few keys, sent before and after its start, and prints what ran, the
 * outcome and what is left of the actions.
 */
fun main() {
    val ran = ArrayList<String>()
    val actions = HashMap<Pair<Int, EventKind>, () -> Unit>()
    actions[Pair(1, EventKind.Progress)] = { ran.add("progress 1") }
    actions[Pair(1, EventKind.ProgressFinish)] = { ran.add("finish 1") }
    actions[Pair(2, EventKind.Progress)] = { ran.add("progress 2") }
    actions[Pair(3, EventKind.ProgressFinish)] = { ran.add("finish 3 fails"); throw IllegalStateException("finish 3") }
    val params = PendingActions(actions, BufferedChannel(), MutexImpl())
    params.keys.send(Pair(1, EventKind.Progress))
    params.keys.send(Pair(3, EventKind.ProgressFinish))

    val scope = StandaloneCoroutine(EmptyCoroutineContext)
    ChannelReceiveLambda(params, null).invoke(scope, scope)
    params.keys.send(Pair(2, EventKind.Progress))
    // Its action already ran under the Progress key of id 1, so this key runs nothing.
    params.keys.send(Pair(1, EventKind.ProgressFinish))
    params.keys.close()

    val outcome = scope.join()
    println("ran: $ran")
    println("outcome: $outcome")
    println("left: $actions")
}
