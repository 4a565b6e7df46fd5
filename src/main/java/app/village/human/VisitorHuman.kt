package app.village.human

/** A villager who comes to the village on a visit; a tap on one reports the name. */
interface VisitorHuman
