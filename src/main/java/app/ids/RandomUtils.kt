package app.ids

/** Random values and choices, as some scenes name them. */
typealias RandomUtils = Random
