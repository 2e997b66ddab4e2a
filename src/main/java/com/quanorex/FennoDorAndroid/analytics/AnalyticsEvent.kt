/*
 * Describes one analytics event as a name, an optional parameter map, an optional Bundle and a
 * refresh flag. Instances come only from the nested Builder, whose setters return the builder for
 * chaining until build copies its current fields into a new event. The accessors substitute empty
 * containers when the map or Bundle is missing.
 */
package com.quanorex.FennoDorAndroid.analytics

import android.os.Bundle

class AnalyticsEvent private constructor(val name : String = "", private val rawParams : Map<String, Any>? = null
                      , private val targetBundle : Bundle? = null
                      , private val refreshDefaultsParameters : Boolean = false) {
    /**
     * With no supplied map, each read creates a new empty LinkedHashMap.
     */
    val params : Map<String, Any>
        get() = rawParams ?: LinkedHashMap()

    fun bundleForLog() : Bundle {
        return targetBundle ?: Bundle()
    }

    fun hasName() : Boolean {
        return name.isNotEmpty()
    }

    /**
     * Tests for null only, so an empty map still counts as having params.
     */
    fun hasParams() : Boolean {
        return rawParams != null
    }

    fun shouldRefreshParams() : Boolean {
        return refreshDefaultsParameters
    }

    fun stringRep() : String {
        return "Event: $name $rawParams $targetBundle refreshPars->$refreshDefaultsParameters"
    }

    data class Builder(private var name : String = "", private var params : Map<String, Any>? = null
                                , private var targetBundle : Bundle? = null, private var refreshDefaultsParameters : Boolean = false) {
        fun build() : AnalyticsEvent {
            return AnalyticsEvent(name, params, targetBundle, refreshDefaultsParameters)
        }

        fun name(name : String) = apply { this.name = name }
        fun params(params : Map<String, Any>?) = apply { this.params = params }
        fun targetBundle(targetBundle : Bundle?) = apply { this.targetBundle = targetBundle }
        fun shouldRefreshParams(refresh : Boolean) = apply { this.refreshDefaultsParameters = refresh}
    }

    companion object {
        fun homeAppeared() : AnalyticsEvent {
            // Sets only the name, so params and Bundle stay null and the flag stays false.
            return AnalyticsEvent.Builder().name(AnalyticEventNames.ce_home_appeared.name).build()
        }
    }
}
