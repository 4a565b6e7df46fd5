package cover

import android.view.View

/** The list footer's loading row: its layout shows the progress, so binding has nothing to set. */
class TileOverlayController(itemView: View) : FooterViewHolder(itemView) {
    override fun bind() {}
}
