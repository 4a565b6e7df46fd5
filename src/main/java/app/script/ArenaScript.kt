package app.script

/** A scene played by an arena actor, under the name the apple tree's target hands it on by. */
typealias ArenaScript = app.arena.ScriptArenaActor
