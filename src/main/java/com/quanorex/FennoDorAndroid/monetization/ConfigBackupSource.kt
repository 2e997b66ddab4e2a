/*
 * Fetches a config document over HTTP from a Cloudflare mirror and keeps a last-known-good copy in
 * one JSON file under the app's files directory. Both sources become a BackupConfig through
 * ConfigJson.parse and ConfigJson.toMap. fetchFromCloudflare runs the blocking httpGet on the IO
 * dispatcher and then parses the body; an HTTP, network or parse failure yields null and an
 * analytics error event. saveCache wraps a raw config string in an envelope that records the doc
 * id and the save time, and loadCache returns the config only when that doc id matches the one
 * requested. firestoreDataToJson turns a Firestore map into a JSON string, writing timestamps as
 * ISO-8601 UTC strings.
 */
package com.quanorex.FennoDorAndroid.monetization

import android.content.Context

import com.google.firebase.Timestamp
import com.quanorex.FennoDorAndroid.analytics.AnalyticsEvent
import com.quanorex.FennoDorAndroid.analytics.AnalyticsUtils
import com.quanorex.FennoDorAndroid.logging.LogUtility

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Disk cache and Cloudflare mirror for the AppConfig doc.
 *
 * The backup JSON is parsed by the same [ConfigJson.parse] for both the
 * mirror and the disk cache.
 */
class ConfigBackupSource(
    private val baseUrl: String,
    private val token: String?
) {

    companion object {
        /**
         * Applied separately to connecting and to reading, so a single GET can wait up to about 8
         * seconds before it fails.
         */
        private const val TIMEOUT_MS = 4000

        /**
         * These envelope keys are shared by saveCache and loadCache; renaming one makes files
         * already written be ignored as unreadable or as belonging to another doc.
         */
        private const val KEY_DOC_ID = "docId"
        private const val KEY_SAVED_AT = "savedAt"
        private const val KEY_CONFIG = "config"

        /** Built-in read token, used when no token is passed in. */
        private fun defaultReadToken(): String = listOf(
            "YOUR_READ_TOKEN_PART_1", "YOUR_READ_TOKEN_PART_2",
            "YOUR_READ_TOKEN_PART_3", "YOUR_READ_TOKEN_PART_4"
        ).joinToString("")

        /** Converts Firestore values to org.json types; timestamps and dates
         *  become ISO-8601 UTC strings. */
        @Throws(JSONException::class)
        private fun jsonValue(value: Any?): Any = when (value) {
            // Maps to JSONObject.NULL because org.json's put removes the key when given a plain
            // null, so null fields still appear in the output.
            null -> JSONObject.NULL
            is Timestamp -> isoString(value.toDate())
            is Date -> isoString(value)
            is Map<*, *> -> JSONObject().apply {
                // Keys are converted with toString, so non-string map keys still serialize; nested
                // values go through jsonValue recursively.
                value.forEach { (k, v) -> put(k.toString(), jsonValue(v)) }
            }
            is Iterable<*> -> JSONArray().apply { value.forEach { put(jsonValue(it)) } }
            else -> value // String, Number, Boolean, …
        }

        /**
         * A fresh SimpleDateFormat per call avoids sharing one, since that class is not
         * thread-safe; output has seconds precision, so 12:00:00.750 becomes 12:00:00Z.
         */
        private fun isoString(date: Date): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                // Without forcing UTC, the device time zone would be used while the pattern still
                // appends a literal Z.
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(date)

        /** Serializes a Firestore document map to the backup JSON string. */
        @Throws(JSONException::class)
        fun firestoreDataToJson(data: Map<String, Any?>): String =
            jsonValue(data).toString()
    }

    /**
     * The file name is the same for every docId, so saving one doc overwrites another doc's cache;
     * only the docId inside the envelope tells them apart.
     */
    private fun cacheFile(context: Context): File =
        File(context.filesDir, "fennodor_appconfig_backup.json")

    // --- Cloudflare mirror ------------------------------------------------

    suspend fun fetchFromCloudflare(docId: String): BackupConfig? {
        // A non-null constructor token always wins, so an empty token passed in is not replaced
        // and hits the empty check below.
        val secret = token ?: defaultReadToken()
        // Skip the request entirely when the token is empty.
        if (secret.isEmpty()) {
            LogUtility.warning(this, "Config-backup token blanked by the host — skipping Cloudflare")
            return null
        }

        // docId is appended as-is, so docId prod requests <baseUrl>/prod.json; on failure httpGet
        // has already reported the reason before this returns null.
        val raw = withContext(Dispatchers.IO) {
            httpGet("$baseUrl/$docId.json", secret)
        } ?: return null

        // Runs on the caller's dispatcher; ConfigJson mostly uses opt lookups, so this fails
        // mainly when raw is not a JSON object.
        val parsed = try {
            val json = JSONObject(raw)
            BackupConfig(
                config = ConfigJson.parse(json),
                raw = raw,
                data = ConfigJson.toMap(json)
            )
        } catch (e: Exception) {
            // Code 0 marks a failure with no HTTP status, the same convention httpGet uses for
            // exceptions.
            sendErrorEvent(code = 0, localized = e.localizedMessage ?: "parse_error", description = "Unparseable mirror payload: $e")
            LogUtility.error(this, "Cloudflare config payload unparseable for $docId")
            e.printStackTrace()
            return null
        }

        // The success event is sent only after parsing has succeeded.
        AnalyticsUtils.getInstance().sendEventParams(
            AnalyticsEvent.Builder().name("ce_configuration_from_cloudflare").build()
        )
        LogUtility.log(this, "☁️ Loaded config backup from Cloudflare for doc: $docId")
        return parsed
    }

    private fun sendErrorEvent(code: Int, localized: String, description: String) {
        AnalyticsUtils.getInstance().sendEventParams(
            AnalyticsEvent.Builder()
                .name("ce_error_getting_configuration_cloudflare")
                .params(mapOf(
                    "cp_error_code" to code,
                    "cp_error_localized" to localized,
                    "cp_error" to description
                ))
                .build()
        )
    }

    /**
     * Plain GET returning the response body, or null on any failure.
     * Every non-200 response and every exception is reported as an analytics event.
     */
    private fun httpGet(url: String, secret: String): String? {
        var connection: HttpURLConnection? = null
        return try {
            // A URL whose connection is not an HttpURLConnection makes this cast throw, which the
            // catch below turns into null.
            connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $secret")
                setRequestProperty("Accept", "application/json")
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
            }
            // Reading responseCode sends the request, so connection errors and timeouts surface
            // here and go to the catch.
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                sendErrorEvent(
                    code = code,
                    localized = "http_$code",
                    description = "Cloudflare mirror responded $code"
                )
                LogUtility.error(this, "Cloudflare config GET failed: HTTP $code")
                // Returning early from the try still runs finally, so the connection is
                // disconnected on this path too.
                return null
            }
            // The body is decoded with the default charset, which is UTF-8 on Android, and use
            // closes the stream.
            connection.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            sendErrorEvent(
                code = 0,
                localized = e.localizedMessage ?: e.toString(),
                description = e.toString()
            )
            LogUtility.error(this, "Cloudflare config GET threw: ${e.message}")
            e.printStackTrace()
            null
        } finally {
            // connection is still null when URL parsing or openConnection threw, hence the safe
            // call.
            connection?.disconnect()
        }
    }

    // --- disk cache -------------------------------------------------------

    /** The last-known-good config for this doc, or null if there's none / it's
     *  for a different doc (then the hardcoded offline defaults apply). */
    fun loadCache(context: Context, docId: String): BackupConfig? {
        val file = cacheFile(context)
        if (!file.exists()) {
            LogUtility.warning(this, "No cached AppConfig on disk — booting on offline defaults")
            return null
        }
        // This event fires as soon as the file exists, before it is known whether the content can
        // be used.
        AnalyticsUtils.getInstance().sendEventParams(
            AnalyticsEvent.Builder().name("ce_get_config_cache").build()
        )

        return try {
            // A corrupt or non-JSON file throws here, and the catch below treats it as no cache.
            val envelope = JSONObject(file.readText())
            // Discard a cache written against a different config doc.
            if (envelope.optString(KEY_DOC_ID) != docId) {
                LogUtility.warning(this, "Cached AppConfig is for doc ${envelope.optString(KEY_DOC_ID)}, need $docId — ignoring it")
                return null
            }
            // Throws if the config key is missing or is not an object, so a malformed envelope
            // also yields null.
            val configJson = envelope.getJSONObject(KEY_CONFIG)
            val appConfig = ConfigJson.parse(configJson)
            AnalyticsUtils.getInstance().sendEventParams(
                AnalyticsEvent.Builder().name("ce_return_config_cache").build()
            )
            // Used only for the log line; a missing savedAt defaults to 0, which makes the age the
            // time since the epoch.
            val ageSec = (Date().time - envelope.optLong(KEY_SAVED_AT, 0L)) / 1000
            LogUtility.log(this, "📀 Loaded cached AppConfig for $docId (saved ${ageSec}s ago)")
            // raw is re-serialized from the parsed object, so its whitespace may differ
            // from the saved text.
            BackupConfig(
                config = appConfig,
                raw = configJson.toString(),
                data = ConfigJson.toMap(configJson)
            )
        } catch (e: Exception) {
            LogUtility.error(this, "Cached AppConfig unreadable for doc $docId")
            e.printStackTrace()
            null
        }
    }

    /** Persists a freshly fetched config payload as the new last-known-good. */
    fun saveCache(context: Context, docId: String, rawConfigJson: String) {
        try {
            // JSONObject(rawConfigJson) throws on invalid JSON before anything is written, so the
            // previous cache file is left as it was.
            val envelope = JSONObject()
                .put(KEY_DOC_ID, docId)
                .put(KEY_SAVED_AT, Date().time)
                .put(KEY_CONFIG, JSONObject(rawConfigJson))
            // Overwrites the existing file whole, including one saved for a different docId.
            cacheFile(context).writeText(envelope.toString())
            LogUtility.log(this, "💾 AppConfig cached on disk for doc $docId")
        } catch (e: Exception) {
            LogUtility.error(this, "Could not cache AppConfig for doc $docId")
            e.printStackTrace()
        }
    }

}
