// Stand-in for the coroutine runtime's holder of sun.misc.Unsafe.
package unnamed

import sun.misc.Unsafe

/**
 * Holds [unsafe], the Unsafe instance that field offsets are used with.
 */
object UnsafeAccess {
    @JvmField
    val unsafe: Unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").run {
        isAccessible = true
        get(null) as Unsafe
    }
}
