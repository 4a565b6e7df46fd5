package dialog

/** A dialog with a title, a text and a picture (an image resource name), opened by the window's native UI. */
interface ImageDialog {
    var text: String
    fun setTitle(title: String)
    fun setImage(name: String)
    fun open()
}
