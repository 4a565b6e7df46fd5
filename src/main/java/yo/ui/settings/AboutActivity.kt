/*
 * Builds the about screen in code: a single text view holding the app's label and version name,
 * under a localized title.
 */
package yo.ui.settings

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import i18n.Localizer

/** The about screen: the program's name and version. */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = Localizer.localize("About")
        val info = packageManager.getPackageInfo(packageName, 0)
        val text = TextView(this)
        // A null versionName leaves just the label and a trailing space.
        text.text = "${applicationInfo.loadLabel(packageManager)} ${info.versionName ?: ""}"
        setContentView(text)
    }
}
