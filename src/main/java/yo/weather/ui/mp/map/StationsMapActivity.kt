package yo.weather.ui.mp.map

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import i18n.Localizer

/**
 * A weather station ("stationId", "name" extras) shown for the user to pick: Choose returns its id
 * (RESULT_OK, "stationId"). The station's place is named, not drawn on a map.
 */
class StationsMapActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val stationId = intent.getStringExtra("stationId")
        title = intent.getStringExtra("name") ?: stationId
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(TextView(this).also { it.text = title })
        layout.addView(Button(this).also {
            it.text = Localizer.translate("Choose")
            it.setOnClickListener {
                setResult(Activity.RESULT_OK, Intent().putExtra("stationId", stationId))
                finish()
            }
        })
        setContentView(layout)
    }
}
