package app.preload

import animation2.ViewAnimationRunner
import app.screen.BaseScreen
import rs.core.event.EventSignal

/**
 * The game (football mini-game, shot game) running over the window's screen; at most one. A game
 * that is a view (ViewAnimationRunner) is added to the screen; others (the shot controller) only
 * hold the place.
 */
class FootballScreenHolder(private val screen: BaseScreen) {
    private var game: Any? = null

    /** Dispatched when a game starts or ends. */
    val onChange = EventSignal()

    fun game(): Any? = game

    fun isActive(): Boolean = game != null

    fun setGame(value: Any?) {
        if (game is ViewAnimationRunner) screen.removeGame()
        game = value
        if (value is ViewAnimationRunner) {
            screen.addGame(value)
            value.start()
        }
        onChange.dispatch(value)
    }
}
