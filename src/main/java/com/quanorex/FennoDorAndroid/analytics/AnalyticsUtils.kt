/*
 * Keeps one shared Firebase Analytics client, a per-install user id and the app's version details,
 * and logs named events through that client. Callers must run init first. It reads the device id
 * and package version, creates the client and the preferences store, tags the user with id, locale
 * and version properties, then sends the start events. After that, sendEventParams copies each
 * event's params into its bundle and logs it.
 */
package com.quanorex.FennoDorAndroid.analytics

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Bundle
import android.provider.Settings
import com.google.firebase.analytics.FirebaseAnalytics
import com.quanorex.FennoDorAndroid.logging.LogUtility
import com.quanorex.FennoDorAndroid.monetization.UserSubStatus
import java.util.Locale

class AnalyticsUtils {
    companion object {
        /**
         * Being a var, this can be replaced; sendEventParams re-applies user properties through
         * this field rather than through its own receiver.
         */
        @JvmField var instance: AnalyticsUtils = AnalyticsUtils()
        fun getInstance() = instance
    }
    // Random 9-character alphanumeric fallback id
    var userDefaultsID: String = (1..9).map {
        ('a'..'z') + ('A'..'Z') + ('0'..'9')
    }.map {
        it.random()
    }.joinToString("")
    val userPrefsIdKey = "user_id_analytics"
    var analyticsInstance : FirebaseAnalytics? = null
    lateinit var sharedPreferences : SharedPreferences
    var wasFirstOpen = false
    var appVersion = "UNK"
    var appVersionName = ""
    var appBuild = ""

    private fun sendFirstOpenOrSessionEvent(){
        if(wasFirstOpen){
            sendEventParams(AnalyticsEvent.Builder()
                .name("ce_first_open")
                .build())
        }
        sendEventParams(AnalyticsEvent.Builder()
            .name("ce_session_start")
            .build())
    }
    private fun setDefaultParams(){
        // On the first run the current id is saved and wasFirstOpen is set, so ce_first_open is
        // sent only while the key is missing from this preferences store.
        if(sharedPreferences.contains(userPrefsIdKey)){
            userDefaultsID = sharedPreferences.getString(userPrefsIdKey, userDefaultsID) ?: userDefaultsID
        }else{
            val editor = sharedPreferences.edit()
            editor.putString(userPrefsIdKey, userDefaultsID)
            // commit writes synchronously, so the id is stored before any event is sent.
            editor.commit()
            wasFirstOpen = true
        }
        analyticsInstance?.setUserId(userDefaultsID)
        analyticsInstance?.setUserProperty(UserPropertyKeys.cp_countryId.name, Locale.getDefault().country)
        analyticsInstance?.setUserProperty(UserPropertyKeys.cp_preferred_language.name, Locale.getDefault().language)
        analyticsInstance?.setUserProperty(UserPropertyKeys.cp_app_version.name, appVersion)
        analyticsInstance?.setUserProperty(UserPropertyKeys.cp_version.name, appVersionName)
        analyticsInstance?.setUserProperty(UserPropertyKeys.cp_build.name, appBuild)
    }
    fun attachExtraPropertiesAfterInit(){
        // Sends the text true or false; the status is read at call time, so this must be called
        // again when it changes.
        analyticsInstance?.setUserProperty(UserPropertyKeys.cp_is_premium.name, if(UserSubStatus.instance.userIsPro()) "true" else "false")
    }
    fun init(context : Context, version : String){
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if(androidId != null){
            userDefaultsID = androidId
        }
        appVersion = version
        try{
            val packageInfo : PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            appVersionName = packageInfo.versionName ?: ""
            appBuild = packageInfo.versionCode.toString()
        }catch(e: Exception){}

        // Both the client and the preferences store must exist before setDefaultParams, which
        // reads one and writes to the other.
        analyticsInstance = FirebaseAnalytics.getInstance(context)
        sharedPreferences = context.getSharedPreferences("analytics_shared", Context.MODE_PRIVATE)
        setDefaultParams()
        sendFirstOpenOrSessionEvent()
    }

    fun currentUserId():String{
        return userDefaultsID
    }

    fun sendEventParams(event: AnalyticsEvent){
        if(!event.hasName()){
            LogUtility.error(this, "${event} has no name. Will not log")
            return
        }

        LogUtility.log(this, "Analytics sending -> ${event.stringRep()}")
        val eventForLog = event.bundleForLog()
        // Only String and Int values are copied; values of any other type are left out.
        if(event.hasParams()){
            for(key in event.params.keys){
                val value = event.params[key]
                if(value is String){
                    eventForLog.putString(key, value)
                }
                if(value is Int){
                    eventForLog.putInt(key, value)
                }
            }
        }
        // Refreshing needs init to have run, because setDefaultParams reads the lateinit
        // preferences store.
        if(event.shouldRefreshParams()){
            instance.setDefaultParams()
        }
        // Before init the client is null, so the event only reaches the local log.
        analyticsInstance?.logEvent(event.name, eventForLog)
    }
}
