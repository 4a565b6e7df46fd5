package debug

/** Switches for debugging; all off in the program as it ships. */
object DebugFlags {
    @JvmField
    var isDebug = false
}
