package alarm

import alarmstore.AlarmStore
import android.content.ContentValues
import rs.core.log
import rs.core.severe

/**
 * The alarm clock of the program (alarm list, ringing panel); created by the host once the model is
 * loaded. When the alarm library rings an alarm, the main screen's snooze/dismiss panel shows; the
 * user's choice there snoozes or dismisses the alarm in the library.
 */
class AlarmController {
    /** The alarm ringing now, null when none. */
    var ringing: ContentValues? = null
        private set

    private var panel: SnoozeDismissPanel? = null

    init {
        AlarmStore.onRing.add { onRing(it) }
    }

    /** The main screen's panel (each new screen brings its own); it shows at once when an alarm rings. */
    fun attach(panel: SnoozeDismissPanel) {
        this.panel = panel
        panel.myStateChanged.add { _: Any? -> onPanelChange(panel) }
        if (ringing != null) panel.show()
    }

    private fun onRing(alarm: ContentValues) {
        // An alarm with no time cannot have rung: nothing to snooze or dismiss.
        if (alarm.getAsInteger("hour") == null || alarm.getAsInteger("minutes") == null) {
            severe("AlarmController: alarm without time rang, ignored")
            return
        }
        log("AlarmController", "ringing ${alarm.getAsInteger("hour")}:${alarm.getAsInteger("minutes")}")
        ringing = alarm
        panel?.show()
    }

    private fun onPanelChange(panel: SnoozeDismissPanel) {
        if (panel !== this.panel) return
        val alarm = ringing ?: return
        when (panel.myResult) {
            1 -> AlarmStore.snooze(alarm)
            2 -> AlarmStore.dismiss(alarm)
            else -> return
        }
        ringing = null
    }
}
