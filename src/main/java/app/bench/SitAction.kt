/*
 * Sends a man to a bench seat. The action targets the seat's x and the bench depth, and its script
 * calls walkToSeat to start the SeatWalk.
 */
package app.bench

import action.Action
import script.ActionScript
import script.Script
import street.ManAction
import street.NapTask
import yo.nativeland.shared.town.man.Man

class SitAction(nap: NapTask?, seat: Seat) : ManAction() {

    var seat: Seat
        private set

    init {
        task = nap
        this.seat = seat
        targetX = seat.seatX
        targetZ = seat.bench.depth
    }

    override fun createScript(man: Man): Script {
        return ActionScript(object : Action {

            override fun run() {
                seat.bench.walkToSeat(seat)
            }
        })
    }

    /**
     * A man already sitting on this seat is left alone; any other interruption restarts the walk
     * to the seat.
     */
    override fun onInterrupted(man: Man) {
        if (seat.occupant == man && seat.isSitting) {
            return
        }
        seat.bench.walkToSeat(seat)
    }
}
