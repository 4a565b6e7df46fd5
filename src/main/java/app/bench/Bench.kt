/*
 * Models a bench with a fixed list of seats that men reserve, walk to and release. reserveSeat
 * picks a seat, and occupySeat records the occupant, sets the seat's x from screenXRange and
 * watches the man's disposal. walkToSeat then runs a SeatWalk script, whose finish releases the
 * seat. Sitting is refused while the part is pending or, when allowSitting is set, in snow, in
 * rain, or with the sun below minAltitude.
 */
package app.bench

import util.Bounds
import app.season.landscape.SeasonalLandscapePart
import rs.core.event.EventListener
import rs.core.severe
import rs.lib.mp.gl.actor.ActorEvent
import yo.nativeland.shared.town.man.Man
import kotlin.random.Random

open class Bench constructor(name: String, scale: Float, count: Int) : SeasonalLandscapePart(name, scale) {

    interface SeatListener {
        fun onSeatOccupied(seat: Seat, man: Man)
    }

    /**
     * Called by SeatWalk when a man finishes sitting without being cancelled.
     */
    var seatListener: ((Seat, Man) -> Unit)? = null
    var depth: Float
    var height: Float
    /**
     * Must be set before occupySeat runs, since occupySeat reads this range.
     */
    lateinit var screenXRange: Bounds
    var seatSpacing: Float
    var allowSitting: Boolean
    private var minAltitude: Float
    val seats = ArrayList<Seat>(count)

    val seatCount: Int
        get() = seats.size

    init {
        depth = 0f
        height = 0f
        allowSitting = true
        seatSpacing = 0.5f
        // Lower limit for the sun's altitude; at -15 or above, sitting is allowed.
        minAltitude = -15f
        var i = 0
        while (i < count) {
            seats.add(i, Seat(this))
            i++
        }
    }

    /**
     * Runs when an occupant is disposed and frees his seat; a disposed man with no seat makes
     * checkNotNull throw.
     */
    private val seatMonitor = EventListener { e: ActorEvent ->
        val man = e.actor as Man
        val seat = this.findSeat(man)
        checkNotNull(seat) { "seat not found for man" }
        this.releaseSeat(seat)
    }

    private fun findSeat(man: Man?): Seat? {
        for (i in seats.indices) {
            val seat = seats[i]
            if (seat.occupant == man) {
                return seat
            }
        }
        return null
    }

    private fun isSitAllowed(): Boolean {
        val sun = getLandscape().getWorldContext()
        val sun1 = sun.sun
        val altitude = sun1.altitude
        val weather = sun.weather.state
        return !weather.isSnowing && !weather.isRaining && altitude >= minAltitude
    }

    private fun countOccupiedSeats(): Int {
        var result = 0
        for (i in seats.indices) {
            val seat = seats[i]
            if (seat.isOccupied) {
                result++
            }
        }
        return result
    }

    fun canSitNow(): Boolean {
        // With allowSitting false, the weather and sun check is skipped and only isPending() can
        // refuse.
        return !(isPending() || (allowSitting && !isSitAllowed()))
    }

    fun hasVacantSeat(): Boolean {
        val occupied = countOccupiedSeats()
        return seats.size != occupied
    }

    /**
     * Fails on a vacant seat. Otherwise it drops the disposal listener and clears both occupant
     * and isSitting, so the seat can be used again.
     */
    fun releaseSeat(seat: Seat) {
        val man = seat.occupant
            ?: error("Required value was null.")
        man.onDisposed.remove(seatMonitor)
        seat.isSitting = false
        seat.occupant = null
    }

    /**
     * Handles only one or two seats; any other count, including zero after clearSeats, logs and
     * returns null. With two free seats the choice is random. When seat 0 is taken, seat 1 is
     * tried, and if both are taken, occupySeat returns null.
     */
    fun reserveSeat(man: Man): Seat? {
        if (isPending()) return null
        val count = seats.size
        if (count == 1) {
            return occupySeat(man, 0)
        }
        if (seats.size != 2) {
            severe("Unexpected seat count, value=" + seats.size)
            return null
        }
        val occupied = countOccupiedSeats()
        if (occupied == 0) {
            val seatNum = if (Random.nextFloat() < 0.5) 0 else 1
            return occupySeat(man, seatNum)
        }
        val seatNum = if (seats[0].isOccupied) 1 else 0
        return occupySeat(man, seatNum)
    }

    /**
     * Returns null and changes nothing when the seat is taken. The x is the range centre for a
     * single seat, or the left edge for seat 0 and the right edge for seat 1 of two; other seat
     * counts keep the previous seatX.
     */
    fun occupySeat(man: Man, i: Int): Seat? {
        val seat = seats[i]
        if (seat.isOccupied) return null
        seat.occupant = man
        man.onDisposed.add(seatMonitor)
        if (seats.size == 1) {
            seat.seatX = screenXRange.center()
        }
        if (seats.size == 2) {
            if (i == 0) {
                seat.seatX = screenXRange.left()
                return seat
            }
            seat.seatX = screenXRange.right()
        }
        return seat
    }

    fun walkToSeat(seat: Seat) {
        val walk = SeatWalk(this, seat)
        val man = seat.occupant
            ?: error("Required value was null.")
        man.runScript(walk)
    }

    /**
     * Occupied seats are released first, so their disposal listeners are removed; then the list is
     * emptied.
     */
    protected override fun clearSeats() {
        for (i in seats.indices) {
            val seat = seats[i]
            if (seat.isOccupied) {
                releaseSeat(seat)
            }
        }
        seats.clear()
    }
}

/** Tells the listener that [man] has had his time on [seat]. */
fun ((Seat, Man) -> Unit).onSeatOccupied(seat: Seat, man: Man) = this(seat, man)
