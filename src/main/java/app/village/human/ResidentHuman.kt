package app.village.human

/** A villager who lives in the house (grandpa, grandma); a tap on one reports the name. */
interface ResidentHuman
