package unnamed

/**
 * The kind of event a key names: a progress step, or the finish that supersedes it.
 */
enum class EventKind { Progress, ProgressFinish }
