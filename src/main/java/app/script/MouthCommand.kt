package app.script

/** What the actor holds in its mouth slot: [item] shown there, an empty name takes it out. */
typealias MouthCommand = actions.SlotCommand
