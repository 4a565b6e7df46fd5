package app.random

/** Random choices the scenes make. */
object RandomHolder {
    fun <T> randomItem(items: Array<out T>): T = app.ids.Random.pick(items)

    fun <T> pick(items: Array<out T>): T = app.ids.Random.pick(items)

    /** Runs one of the actions, each with a chance proportional to its weight. */
    fun runWeighted(vararg choices: Pair<Float, () -> Unit>) {
        app.ids.Random.pickWeighted(*choices).invoke()
    }

    /** One of the values, each with a chance proportional to its weight. */
    fun <T> pick(vararg choices: Pair<Float, T>): T = app.ids.Random.pickWeighted(*choices)
}
