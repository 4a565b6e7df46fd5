/*
 * One bench place: its x, its occupant, and whether sitting has begun.
 */
package app.bench

import yo.nativeland.shared.town.man.Man

class Seat(var bench: Bench) {
    var seatX = 0f
    var occupant: Man? = null

    val isOccupied: Boolean
        get() = occupant != null
    var isSitting: Boolean = false
}
