package Rf

/** The minified name the tree's scenes import the door wait by. */
typealias WaitDoorCommand = actor.command.WaitDoorCommand
