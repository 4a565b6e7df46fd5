package action

fun interface Action {
    fun run()
}
