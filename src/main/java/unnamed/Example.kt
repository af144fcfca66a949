package unnamed

/**
 * Runs the body over a few keys, sent before and after its start, and prints what ran, the
 * outcome and what is left of the actions.
 */
fun main() {
    val ran = ArrayList<String>()
    val actions = HashMap<a30, vm>()
    actions[a30(1, EventKind.Progress)] = vm { ran.add("progress 1") }
    actions[a30(1, EventKind.ProgressFinish)] = vm { ran.add("finish 1") }
    actions[a30(2, EventKind.Progress)] = vm { ran.add("progress 2") }
    actions[a30(3, EventKind.ProgressFinish)] = vm { ran.add("finish 3 fails"); throw IllegalStateException("finish 3") }
    val params = e8(actions, wa(), pz())
    params.c.send(a30(1, EventKind.Progress))
    params.c.send(a30(3, EventKind.ProgressFinish))

    val scope = tf { null }
    ChannelReceiveLambda(params, null).f(scope, scope)
    params.c.send(a30(2, EventKind.Progress))
    // Its action already ran under the Progress key of id 1, so this key runs nothing.
    params.c.send(a30(1, EventKind.ProgressFinish))
    params.c.close()

    val outcome = scope.join()
    println("ran: $ran")
    println("outcome: $outcome")
    println("left: $actions")
}
