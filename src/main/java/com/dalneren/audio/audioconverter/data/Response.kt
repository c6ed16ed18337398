package com.dalneren.audio.audioconverter.data

/**
 * A generic class that contains data and status about loading this data.
 */
sealed class Response<out T> {
    data object Idle : Response<Nothing>()
    data object Loading : Response<Nothing>()
    data class Processing(
        val progress: Float = 0f,
        val remainingTime: Long,
    ) : Response<Nothing>()

    data object Cancel : Response<Nothing>()

    data class Success<out T>(val data: T) : Response<T>()
    /**
     * errorMessage defaults to the exception's message, so both are null when neither is given.
     */
    data class Failure(
        val exception: Throwable? = null,
        val errorMessage: String? = exception?.message,
    ) : Response<Nothing>()
}
