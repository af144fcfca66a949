package unnamed

/**
 * The owner of the work: the pending [actions] by key, the channel of [keys] to run, and the
 * [lock] that guards [actions] while a key's action is taken out.
 */
class PendingActions(
    @JvmField val actions: HashMap<Pair<Int, EventKind>, () -> Unit>,
    @JvmField val keys: BufferedChannel,
    @JvmField val lock: MutexImpl,
)
