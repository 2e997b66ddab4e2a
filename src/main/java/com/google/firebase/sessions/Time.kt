/*
 * Wraps a millisecond timestamp, deriving microsecond and whole-second values when it is
 * constructed.
 */
package com.google.firebase.sessions

import kotlinx.serialization.Serializable
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A simple representation of a timestamp
 */
@Serializable
data class Time(public val ms : Long) {
    public val us : Long = ms * 1000
    /**
     * Integer division truncates toward zero, so 1999 ms gives 1 second.
     */
    public val seconds : Long = ms/1000

    operator fun minus(time: Time) : Duration {
        return (ms - time.ms).toDuration(DurationUnit.MILLISECONDS)
    }
}
