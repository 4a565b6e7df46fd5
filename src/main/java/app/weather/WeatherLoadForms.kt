package app.weather

import rs.core.task.RsTask
import rs.core.task.TaskEvent
import weather.WeatherStore

// The call forms that WeatherLoadController uses for what the task and store classes hold as properties.

fun RsTask.isFinished(): Boolean = isFinished

fun RsTask.isSuccess(): Boolean = isSuccess

fun RsTask.isStarted(): Boolean = isStarted

fun RsTask.setName(value: String?) {
    name = value
}

fun TaskEvent.getTask(): RsTask = task

fun WeatherStore.getCache() = cache
