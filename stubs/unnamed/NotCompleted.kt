// Stand-in for NotCompleted of kotlinx.coroutines: the marker of a state not yet completed.
package unnamed

/**
 * Marks a state that is not yet completed.
 */
class NotCompleted
