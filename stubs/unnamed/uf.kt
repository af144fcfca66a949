// Stand-in for uf of the shrunk coroutine runtime: the marker of a suspended call.
package unnamed

/**
 * [COROUTINE_SUSPENDED] is returned by a call that suspended instead of giving a result.
 */
enum class uf { COROUTINE_SUSPENDED }
