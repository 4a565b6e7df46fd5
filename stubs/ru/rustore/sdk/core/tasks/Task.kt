// Stand-in for the RuStore SDK core (ru.rustore.sdk:core), which no repository here serves:
// the SDK's asynchronous result. The stand-in's results are known when a task is made, so a
// listener runs as soon as it is added.
package ru.rustore.sdk.core.tasks

class Task<T> private constructor(private val result: Result<T>) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        result.onSuccess { listener.onSuccess(it) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        result.onFailure { listener.onFailure(it) }
        return this
    }

    companion object {
        fun <T> success(value: T): Task<T> = Task(Result.success(value))
        fun <T> failure(error: Throwable): Task<T> = Task(Result.failure(error))
    }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(throwable: Throwable)
}
