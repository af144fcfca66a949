// Stand-in for xg of the shrunk coroutine runtime: the default delay, on a daemon timer thread.
package unnamed

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Holds [a], the delay used when a context has none of its own.
 */
object xg {
    private const val PAUSE_MILLIS = 100L

    // A daemon thread, so a program that is done with its coroutines can still exit.
    private val timer = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "xg-timer").apply { isDaemon = true }
    }

    @JvmField
    val a: kh = kh { cont -> timer.schedule({ cont.e(Unit) }, PAUSE_MILLIS, TimeUnit.MILLISECONDS) }
}
