package category

/** The actions of an organizer category: add a landscape (from a photo), restore landscapes. */
interface CategoryCallback {
    fun onAdd()

    fun onRestore()
}
