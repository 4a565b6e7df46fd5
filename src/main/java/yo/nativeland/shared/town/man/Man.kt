package yo.nativeland.shared.town.man

/** A man of the town: the street's walkers and riders are the same landscape actor. */
typealias Man = people.Engineer
