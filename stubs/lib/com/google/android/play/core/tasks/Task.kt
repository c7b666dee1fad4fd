// Stand-in for Play core's tasks, as the in-app review stand-in uses them: a task is complete when
// it is made, so each listener is called at once.
package com.google.android.play.core.tasks

/**
 * Tasks here never fail or wait, so listeners run at once.
 */
fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(val result: T) {
    val isSuccessful = true

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}
