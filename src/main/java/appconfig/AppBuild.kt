package appconfig

import rs.core.MpLogger

/** Switches of the build. */
object AppBuild {
    /** A debug build: the program's debug switch. */
    val isDebug: Boolean
        get() = MpLogger.rd

    /** Whether rewarded videos are skipped; never in this build. */
    const val skipRewardedVideo = false

    /** Whether the comment server's region can be picked; this build has one region. */
    const val isRegionSelectorEnabled = false
}
