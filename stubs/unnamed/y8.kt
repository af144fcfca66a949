// Stand-in for y8 of the shrunk coroutine runtime: holds the sun.misc.Unsafe instance.
package unnamed

import sun.misc.Unsafe

/**
 * Holds [a], the Unsafe instance that field offsets are used with.
 */
object y8 {
    @JvmField
    val a: Unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").run {
        isAccessible = true
        get(null) as Unsafe
    }
}
