package village

/** The village's default target: where a scene's actor walks off to when the scene ends early. */
open class DefaultTarget : VillageTarget()
