// Stand-in for the standard library's Result.Failure and throwOnFailure: a failed result.
package unnamed

/**
 * A failed result with its [exception].
 */
class Failure(@JvmField val exception: Throwable)

/** Throws the exception when [result] is a failure. */
fun throwOnFailure(result: Any?) {
    if (result is Failure) {
        throw result.exception
    }
}
