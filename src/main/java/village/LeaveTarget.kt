package village

/** The target a pair scene's actor walks to when the scene is dropped (the swing's name for [VillageTarget]). */
typealias LeaveTarget = VillageTarget
