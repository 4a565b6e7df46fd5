/*
 * newInstance stores the landscape id in the fragment's arguments; attach reads it back and adds
 * one text view with the id and the premium flag to the given section.
 */
package cardview

import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import cardmodel.LandscapeCardData

/** The card's server information (debug): the landscape's id and what the server says of it. */
class ServerInfoFragment : Fragment() {
    fun attach(section: ViewGroup) {
        // requireArguments throws when no arguments were set; a missing id just returns without
        // adding anything.
        val card = LandscapeCardData(requireArguments().getString(ARG_ID) ?: return)
        val serverInfo = card.info?.serverInfo
        val text = TextView(section.context)
        // premium shows null while the server info is unknown.
        text.text = "id: ${card.landscapeId}\npremium: ${serverInfo?.isPremium}"
        section.addView(text)
    }

    companion object {
        private const val ARG_ID = "landscapeId"

        fun newInstance(card: LandscapeCardData): ServerInfoFragment {
            val fragment = ServerInfoFragment()
            fragment.arguments = Bundle().apply { putString(ARG_ID, card.landscapeId) }
            return fragment
        }
    }
}
