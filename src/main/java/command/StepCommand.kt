package command

/** The swing's step: the pair scenes' track clear before each step's clip ([app.command.ClearTracksCommand]). */
typealias StepCommand = app.command.ClearTracksCommand
