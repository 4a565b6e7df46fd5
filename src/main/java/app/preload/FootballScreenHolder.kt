package app.preload

import animation2.ViewAnimationRunner
import app.screen.BaseScreen
import rs.core.event.EventSignal

/** The game (football mini-game, shot game) running over the window's screen; at most one. */
class FootballScreenHolder(private val screen: BaseScreen) {
    private var game: ViewAnimationRunner? = null

    /** Dispatched when a game starts or ends. */
    val onChange = EventSignal()

    fun game(): ViewAnimationRunner? = game

    fun isActive(): Boolean = game != null

    fun setGame(value: ViewAnimationRunner?) {
        if (game != null) screen.removeGame()
        game = value
        if (value != null) screen.addGame(value)
        onChange.dispatch(value)
    }
}
