package command

/** A script run as a command of another script's queue: the tree's `app.command.ScriptCommand`. */
typealias ActorCommand = app.command.ScriptCommand
