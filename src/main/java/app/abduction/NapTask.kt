package app.abduction

/** The UFO's side of an abduction: the script it runs while it takes an actor ([AbductionScript]). */
typealias NapTask = AbductionScript
