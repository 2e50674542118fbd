/*
 * Wraps a suspend function that is started by the first get call, and stores its outcome in a
 * CompletableDeferred so that later callers await the same value. Listeners passed to complete and
 * failed run at once if the outcome is already known; otherwise they are queued and fired from
 * run.
 */
package com.cybenex.tame

import kotlinx.coroutines.CompletableDeferred

class Promise<T>(val func: suspend (onFailed: () -> Unit) -> T) {
    private var exception: Exception? = null
    private var hasFailed = false;
    private var tryingToComplete = false
    private val asyncVal = CompletableDeferred<T>()
    private val onError = mutableListOf<(Exception?) -> Unit>()
    private val onComplete = mutableListOf<() -> Unit>()
    suspend fun get() = if(asyncVal.isCompleted) {
        asyncVal.await()
    } else {
        if(!tryingToComplete){
            tryingToComplete = true
            run()
        }
        asyncVal.await()
    }
    /**
     * Only a thrown exception sets hasFailed; failures reported through the onFailed callback
     * notify queued listeners with null but leave hasFailed false.
     */
    fun failed(onError: (Exception?) -> Unit) = if(hasFailed) {
        onError(exception)
        this
    }else{
        this.onError += onError
        this
    }
    fun complete(onComplete: () -> Unit) = if(asyncVal.isCompleted) {
        onComplete()
        this
    }else{
        this.onComplete += onComplete
        this
    }
    fun get(onFinished: (result: T) -> Unit) = this.apply {
        async { onFinished(get()) }
    }
    private suspend fun run() {
        try {
            // The callback lets func notify the error listeners without an exception
            val realReturnValue = func { onError.forEach { it(null) } }
            asyncVal.complete(realReturnValue)
            onComplete.forEach { it() }
        } catch (e: Exception){
            e.printStackTrace()
            hasFailed = true
            exception = e
            // Awaiting callers get the exception instead of waiting forever
            asyncVal.completeExceptionally(e)
            onError.forEach { it(e) }
        }
    }
}
