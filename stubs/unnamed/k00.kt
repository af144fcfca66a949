// Stand-in for k00 of the shrunk coroutine runtime: the marker of a state not yet completed.
package unnamed

/**
 * Marks a state that is not yet completed.
 */
class k00
