/*
 * Runs one ViewAnimationRunner at a time on a BaseScreen, across two threads. startGame runs on
 * the render thread and posts onGameStarted to the main thread, which sets busy and dispatches
 * changeSignal. When the game signals it has finished, it is closed, disposal runs through the
 * close callback, and onGameStopped on the main thread clears busy and dispatches again.
 * scheduleTick is called on the main thread and posts ticks to the render thread.
 */
package app.preload

import animation2.ViewAnimationRunner
import app.football.LandscapeActionsPanel
import app.screen.BaseScreen
import app.thread.Clock
import rs.core.event.Listener
import rs.core.event.Signal
import rs.core.severe

open class GameSession(
    private val view: BaseScreen
) {
    private var game: ViewAnimationRunner? = null

    @JvmField
    var changeSignal = Signal<Any?>()

    /**
     * busy is only changed on the main thread, so it can lag behind game being set or cleared.
     */
    private var busy = false

    private val onGameFinished = Listener {
        onGameReady()
    }

    private val renderCallback: () -> Unit = {
        disposeGame()
    }

    private fun disposeGame() {
        val g = game ?: throw IllegalStateException("Required value was null.")
        // LandscapeActionsPanel games are detached but not disposed here.
        if (g !is LandscapeActionsPanel) {
            g.dispose()
        }
        game = null
        view.onGameDisposed()
    }

    private fun tickGame() {
        if (view.isDisposed()) {
            return
        }
        val g = game
        if (g != null && g.isStarted() && !g.isPaused) {
            g.tick()
        }
    }

    private fun onGameStarted() {
        busy = true
        changeSignal.dispatch(null)
    }

    private fun onGameReady() {
        view.renderer().onGameEnd()
        val g = game ?: throw IllegalStateException("Required value was null.")
        g.close(renderCallback)
        Clock.mainThread().post {
            onGameStopped()
        }
    }

    private fun onGameStopped() {
        busy = false
        changeSignal.dispatch(null)
    }

    /**
     * Schedules a game tick on the render thread.
     * @return whether a game is in progress
     */
    fun scheduleTick(): Boolean {
        Clock.mainThread().assertThread()
        if (!view.surface().isReady()) return false
        view.renderThread().post { tickGame() }
        return busy
    }

    fun getGame(): ViewAnimationRunner? = game

    fun startGame(game: ViewAnimationRunner) {
        view.renderThread().assertThread()
        // A game passed while another is set, or while busy is still true, is logged and left
        // unstarted.
        if (this.game != null || busy) {
            severe("Game is not null")
            return
        }
        this.game = game
        view.addGame(game)
        view.renderer().onGameStart()
        game.finishSignal().addOnce(onGameFinished)
        game.start()
        view.renderer().invalidate()
        Clock.mainThread().post {
            onGameStarted()
        }
    }

    fun isTransitioning(): Boolean {
            return busy
    }
}
