/*
 * Reads one location record from the local database by id, parses its JSON and, for a district,
 * also reads and parses its parent city record. DbLoader runs the query synchronously inside a
 * transaction and reports through its locationInfo, cityInfo and error fields. doRun turns those
 * fields into a task outcome. A successful result is cached and published on the main thread
 * before done() is called.
 */
package app.location

import logging.Log
import rs.core.RsError
import rs.core.severe
import rs.core.task.ScopedTask
import storage.DbSource
import app.thread.Clock

/**
 * Loads [LocationInfo], by its id, from Db
 */
class LocationInfoDbLoadTask(private val locationId: String):
    ScopedTask(Clock.getScope()) {

    /**
     * Set only on the main thread, after the cache has been filled. It stays null when the id has
     * no row, and doAfterFinish resets it to null.
     */
    var locationInfo: LocationInfo? = null
        private set

    init {
        // The task does not finish when doRun returns, so every path must end in done() or
        // errorFinish(), including the one posted to the main thread.
        isAutoFinish = false
    }

    override fun doAfterFinish() {
        super.doAfterFinish()
        locationInfo = null
    }

    override fun doRetry(clean: Boolean) {
        super.doRetry(clean)
    }

    override fun doRun() {
        try {
            val loader = DbLoader(locationId)
            loader.run()
            // A cancel that arrives during the read drops the result without calling done() or
            // errorFinish().
            if (isCancelled) return
            loader.error?.let {
                errorFinish(it)
                return
            }
            val locationInfo = loader.locationInfo
            // If there is no row and no error, the task finishes successfully with locationInfo
            // still null.
            if (locationInfo == null) {
                done()
                return
            }
            Clock.mainThread.post {
                val cityInfo = loader.cityInfo
                if (cityInfo != null) {
                    LocationInfoCache.put(cityInfo)
                }
                LocationInfoCache.put(locationInfo)
                this.locationInfo = locationInfo
                done()
            }
        } catch (e: Exception) {
            severe(e.stackTraceToString())
            throw e
        }
    }

    class DbLoader(private val locationId: String):
        Runnable {

        /**
         * doRun reads the three result fields after run() returns. error takes priority, and
         * locationInfo may already be set when error is.
         */
        var locationInfo: LocationInfo? = null
            private set
        var cityInfo: LocationInfo? = null
            private set
        var error: RsError? = null
            private set

        override fun run() {
            val db = DbSource.database()
            try {
                db.transaction {
                    afterRollback { onTransactionError() }
                    afterCommit { doNothing() }
                    try {
                        val connection = db.locationQueries
                        val dbLoc =
                            connection.selectById(locationId).executeAsOneOrNull() ?: return@transaction
                        val locationInfo = LocationInfo.parse(dbLoc.json)
                        this@DbLoader.locationInfo = locationInfo
                        if (locationInfo == null) {
                            error = RsError("error", "Parse location json error")
                            return@transaction
                        }
                        // A district needs its city: the normalized city id is looked up in the
                        // same transaction. A missing or unparsable city fails the load even
                        // though locationInfo is already set.
                        if (locationInfo.data().isDistrict) {
                            val cityId = IdUtils.requireNormalized(locationInfo.data().cityId())
                            val dbCity = connection.selectById(cityId).executeAsOneOrNull()
                            if (dbCity == null) {
                                error = RsError("error", "city not found for " + cityId)
                                return@transaction
                            }
                            val cityInfo = LocationInfo.parse(dbCity.json)
                            locationInfo.setCity(cityInfo)
                            this@DbLoader.cityInfo = cityInfo
                            if (cityInfo == null) {
                                error = RsError("error", "Parse json error")
                                return@transaction
                            }
                        }
                    } catch (e: Exception) {
                        severe(e.stackTraceToString())
                        throw e
                    }
                }
            }
            catch (e: Exception) {
                Log.error(e)
            }
        }

        private fun doNothing() { }

        private fun onTransactionError() {
            val message = "jsonMap transaction error, LocationInfo was not loaded, id=$locationId."
            Log.error(IllegalStateException(message))
            error = RsError("error", "Error")
        }
    }
}
