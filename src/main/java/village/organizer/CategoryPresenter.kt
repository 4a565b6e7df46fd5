/*
 * Renders each Leanback category row header as an inflated title view whose opacity follows
 * selection. New views start at half alpha and rise linearly to full opacity as the row's select
 * level goes from 0 to 1.
 */
package village.organizer

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import yo.app.R

class CategoryPresenter : RowHeaderPresenter() {
    private val unselectedAlpha = .5f

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, o: Any?) {
        val view = viewHolder?.view ?: return
        val title = view.findViewById<TextView>(R.id.title)
        val row = o as ListRow
        // The title comes from the ListRow's header item, which LandscapeBrowseFragment fills with
        // the translated category title.
        title.text = row.headerItem.name
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
    }

    override fun onCreateViewHolder(group: ViewGroup?): RowHeaderPresenter.ViewHolder {
        val systemService = checkNotNull(group?.context?.getSystemService("layout_inflater"))
        val inflater = systemService as LayoutInflater
        var view = inflater.inflate(R.layout.tv_organizer_category_layout, group, false)
        view.alpha = unselectedAlpha
        view.isFocusable = true
        return RowHeaderPresenter.ViewHolder(view)
    }

    override fun onSelectLevelChanged(viewHolder: RowHeaderPresenter.ViewHolder?) {
        viewHolder?.let {
            // A select level of 0 gives .5, a level of .5 gives .75, and a level of 1 gives full
            // opacity.
            it.view.alpha = unselectedAlpha + it.selectLevel * (1f - unselectedAlpha)
        }
    }
}
