// Stand-in for the alarm clock library's alarm list fragment (not in the tree): a header text over one
// row per stored alarm ("08:00", and "off" when disabled).
package alarmlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import alarmstore.AlarmStore

class AlarmFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        val header = TextView(context)
        header.text = headerText
        root.addView(header)
        for (alarm in AlarmStore.alarms) {
            val row = TextView(context)
            val time = String.format("%02d:%02d", alarm.getAsInteger("hour"), alarm.getAsInteger("minutes"))
            row.text = if (alarm.getAsInteger("enabled") == 1) time else "$time off"
            root.addView(row)
        }
        return root
    }

    companion object {
        private var headerText = ""

        fun setHeaderText(text: String) {
            headerText = text
        }
    }
}
