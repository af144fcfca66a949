// Stand-in for DefaultDelay of kotlinx.coroutines: the default delay, on a daemon timer thread.
package unnamed

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

private const val PAUSE_MILLIS = 100L

// A daemon thread, so a program that is done with its coroutines can still exit.
private val timer = Executors.newSingleThreadScheduledExecutor { task ->
    Thread(task, "default-delay").apply { isDaemon = true }
}

/** The delay used when a context has none of its own. */
@JvmField
val DefaultDelay: Delay = Delay { cont -> timer.schedule({ cont.resumeWith(Unit) }, PAUSE_MILLIS, TimeUnit.MILLISECONDS) }
