package Rf

/** The minified name the tree's scenes import the node walk by. */
typealias DelayAction = actor.command.DelayAction
