package core

/** runtime.MpRunnable, under the package some files import it from. */
typealias MpRunnable = runtime.MpRunnable
