package grandpa

import app.arena.ActorTask
import script.Script
import java.util.Calendar

/** Grandpa's daily schedule: scenes bound to hours of the day, and the task that runs the scene due now. */
class GrandpaScheduleScene {
    /** The scene made by [createScene] is due for the actor [actorName] from [fromHour] until [toHour] (exclusive). */
    class Entry(val actorName: String, val fromHour: Int, val toHour: Int, val createScene: () -> Script) {
        fun isDue(hour: Int): Boolean = hour in fromHour until toHour
    }

    /** The schedule's entries; an actor's entry is looked up by the hour of day. */
    class Schedule {
        private val entries = ArrayList<Entry>()

        fun add(entry: Entry) {
            entries.add(entry)
        }

        /** The entry of [actorName] due at the current hour, null when none is. */
        fun findEntry(actorName: String?): Entry? {
            val hour = currentHour()
            return entries.find { it.actorName == actorName && it.isDue(hour) }
        }
    }

    /** Runs the entry's scene on grandpa; done when the scene finishes. */
    class Task(private val grandpa: Grandpa, private val entry: Entry) : ActorTask() {
        override fun canStart(): Boolean = !grandpa.isDisposed && entry.isDue(currentHour())

        override fun doStart() {
            grandpa.runScript(entry.createScene()) { done() }
        }
    }

    companion object {
        fun currentHour(): Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    }
}
