package command

/** The command that clears the actor's tracks, under the name the snowball fight imports. */
typealias ClearQueueCommand = app.command.ClearTracksCommand
