package system

/** Platform features the program relies on. Background work is scheduled with WorkManager. */
object SystemFeatures {
    @JvmField
    var useWorkManager = true
}
