/*
 * Seats an Engineer on this bench's street once the Bench base hands over a seat through
 * seatListener. The sit action goes at the head of the slide path and runs as one FeedTask script.
 */
package app.bench

import people.Engineer
import people.FeedTask
import streetlife.NapTask
import streetlife.SlideMath
import streetlife.StreetLife

class StreetSeating(
    private val streetLife: StreetLife,
    private val street: NapTask,
    id: String,
    windowNodeId: Float,
    anchorX: Int
) : Bench(id, windowNodeId, anchorX) {

    init {
        seatListener = { seat, man -> seatMan(seat, man) }
    }

    private fun seatMan(seat: Seat, man: Engineer) {
        val sitTask = streetLife.getSitTask()
        man.worldY = 0f
        val seatAction = SitAction(this.street, seat)
        val slideTasks = sitTask.createSlide(man, seatAction)
        val slideMath = SlideMath()
        slideMath.street = this.street
        slideMath.x = man.x
        slideMath.duration = this.street.duration
        val tasks = sitTask.container.buildPath(slideMath, slideTasks)
        // Index 0 puts the seat action ahead of every path task built just above.
        tasks.add(0, seatAction)
        man.runScript(FeedTask(man, tasks))
    }

    fun createSeatAction(man: Engineer): SitAction? {
        // Returns null when reserveSeat yields no seat, and then no SitAction is made.
        val seat = reserveSeat(man) ?: return null
        return SitAction(street, seat)
    }
}
