package unnamed

/**
 * The owner of the work: the pending actions by key in [b], the channel of keys to run in [c],
 * and the lock in [d] that guards [b] while a key's action is taken out.
 */
class e8(@JvmField val b: HashMap<Pair<Int, EventKind>, () -> Unit>, @JvmField val c: BufferedChannel, @JvmField val d: MutexImpl)
