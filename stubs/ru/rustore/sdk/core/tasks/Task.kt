// Stand-in for RuStore's SDK task type: an outcome that is known at once and handed to the listeners as they are added.
package ru.rustore.sdk.core.tasks

class Task<T> internal constructor(private val result: Result<T>) {

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        result.onSuccess(listener)
        return this
    }

    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> {
        result.onFailure(listener)
        return this
    }

    internal companion object {
        fun <T> of(block: () -> T): Task<T> = Task(runCatching(block))
    }
}
