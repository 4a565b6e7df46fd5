package system

/** Switches of debug builds: task and signal logging, thread checks, a simulated storage access framework. */
object DebugSettings {
    @JvmField
    var logTasks = false

    @JvmField
    var logSignals = false

    @JvmField
    var checkThreads = false

    @JvmField
    var simulateSaf = false
}
