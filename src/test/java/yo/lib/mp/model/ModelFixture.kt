package yo.lib.mp.model

import android.os.Looper
import app.system.SystemContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.core.file.AuthState
import server.location.LocationServer
import storage.DbSource
import java.io.File
import java.time.Duration

/**
 * The program's model loaded once per JVM, as its start does: SystemContext, then YoModel.loadTask
 * (options.json, then the home location). YoModel, its options and the location cache are
 * singletons, so every test that needs the model calls [load] first, whatever ran before.
 *
 * Before the load: the location server stand-in is started and named in options.json (debug
 * "yoserverName"), the home is set to a district (City of London), and the database holds its
 * city (London) from an earlier run, under a name the server does not give, with the city
 * digest the server's district node names.
 */
object ModelFixture {
    const val HOME_ID = "2643741"
    const val CITY_ID = "2643743"
    const val STORED_CITY_NAME = "London (stored)"

    lateinit var serverBase: String
        private set

    val optionsFile: File
        get() = File(AuthState.getRootPath(), "options.json")

    fun load() {
        SystemContext.initialize(RuntimeEnvironment.getApplication())
        if (!::serverBase.isInitialized) {
            serverBase = LocationServer.start()
            optionsFile.parentFile?.mkdirs()
            optionsFile.writeText("""{"debug":{"yoserverName":"$serverBase"}}""")
            DbSource.database().locationQueries.insertOrReplace(
                CITY_ID,
                """{"id":"$CITY_ID","name":"$STORED_CITY_NAME","lat":51.5085,"lon":-0.1257,"digest":"london-1"}"""
            )
            YoModel.locationManager.selectLocation(HOME_ID, true)
            YoModel.loadTask.start()
        }
        runUntil { YoModel.loadTask.isFinished }
    }

    /** Runs the main looper, and lets background threads work, until [condition] holds (10 s at most). */
    fun runUntil(condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        looper.idle()
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
            looper.idleFor(Duration.ofMillis(5))
        }
    }
}
