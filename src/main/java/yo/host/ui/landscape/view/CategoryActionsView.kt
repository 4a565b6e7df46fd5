/*
 * A row of category buttons whose visibility, labels and clicks come from a CategoryItem and a
 * CategoryCallback passed to bind. The layout is inflated in init and again by reload. The buttons
 * are looked up by id on every access, so after reload they resolve to the new views, but bind
 * must run again to restore their labels, icons and handlers. Detaching from the window drops the
 * stored callback and listener.
 */
package yo.host.ui.landscape.view

import viewutils.ViewUtils
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import i18n.Localizer
import category.CategoryCallback
import state.CategoryItem
import landscaperes.IconIds
import landscaperes.LayoutIds
import landscaperes.ViewIds
import commonres.DrawableIds

class CategoryActionsView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {
    private var callback: CategoryCallback? = null
    /**
     * Set only by bind, so updateButtons and anything else reading it throws if bind has not been
     * called.
     */
    private lateinit var item: CategoryItem
    private var categoryIndex: Int = -1
    var listener: (() -> Unit)? = null

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(LayoutIds.categoryActions, this, true)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private fun onAddClick(callback: CategoryCallback, view: View) {
        callback.onAdd()
    }

    private fun onRestoreClick(callback: CategoryCallback, view: View) {
        callback.onRestore()
    }

    private fun inflateLayout() {
        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(LayoutIds.categoryActions, this, true)
    }

    /**
     * Each getter calls findViewById on every access and so reaches the currently inflated views;
     * the non-null ones throw if the id is absent from the layout.
     */
    private val add: MaterialButton
        get() = findViewById(ViewIds.add)
    private val categoryButtonsDivider: View?
        get() = findViewById(ViewIds.categoryButtonsDivider)
    private val find: MaterialButton
        get() = findViewById(ViewIds.find)
    private fun updateButtons() {
        // Example: with restoreEnabled false and addEnabled true, find gets 4 and add is shown;
        // with both false, find gets 8; with restoreEnabled true, find gets 0 whatever addEnabled
        // is.
        val hidden = if (item.addEnabled) 4 else 8
        find.visibility = if (item.restoreEnabled) 0 else hidden
        ViewUtils.setVisible(add, item.addEnabled)
    }

    fun bind(index: Int, categoryItem: CategoryItem, callback: CategoryCallback) {
        categoryIndex = index
        item = categoryItem
        this.callback = callback
        // The divider is hidden first and shown again at the end only when both add and restore
        // are enabled, so a rebound row never keeps a divider left from an earlier item; it is
        // nullable, so layouts without it are tolerated.
        categoryButtonsDivider?.setVisibility(8)
        updateButtons()
        // The find button is the restore action: its click goes to callback.onRestore.
        find.setOnClickListener { view -> onRestoreClick(callback, view) }
        find.text = "${Localizer.localize("Restore")}..."
        find.icon = ContextCompat.getDrawable(getContext(), DrawableIds.restore)
        add.setOnClickListener { view -> onAddClick(callback, view) }
        add.text = "${Localizer.localize("Add")}..."
        add.icon = ContextCompat.getDrawable(getContext(), IconIds.add)
        if (categoryItem.addEnabled && categoryItem.restoreEnabled) {
            categoryButtonsDivider?.setVisibility(0)
        }
    }

    /**
     * Drops every child view and inflates the layout again; the new buttons have no labels, icons
     * or handlers until bind runs.
     */
    fun reload() {
        removeAllViews()
        inflateLayout()
    }

    /**
     * Looked up by id on each access; bind does not set its text, icon or click handler.
     */
    val edit: MaterialButton
        get() = findViewById<MaterialButton>(ViewIds.edit)

    fun clearCallbacks() {
        listener = null
        callback = null
    }

    /**
     * Clearing here means a detached view keeps no reference to the callback or the listener.
     */
    override fun onDetachedFromWindow() {
        clearCallbacks()
        super.onDetachedFromWindow()
    }
}
