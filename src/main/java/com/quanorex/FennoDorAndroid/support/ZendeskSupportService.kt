package com.quanorex.FennoDorAndroid.support

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Files a ticket with the Zendesk app named appName (https://<appName>.zendesk.com) through
 * Zendesk's public Requests API, as an anonymous end-user request: each attachment is uploaded
 * first (POST /api/v2/uploads) and its token is named in the request's comment
 * (POST /api/v2/requests). The topic and the app id are added to the comment body, as end users
 * cannot set tags or custom fields without their ids.
 */
object ZendeskSupportService {

    /** The address of a Zendesk app, %s standing for its name; runs and tests point it at a local server. */
    var baseUrl = "https://%s.zendesk.com"

    class SubmitResult(val success: Boolean, val errorMessage: String? = null)

    suspend fun submit(
        context: Context,
        appName: String,
        appId: String,
        subject: String?,
        description: String?,
        email: String?,
        name: String? = null,
        attachments: List<SupportAttachment> = emptyList(),
        topicValue: String? = null,
    ): SubmitResult = withContext(Dispatchers.IO) {
        try {
            val api = baseUrl.format(appName) + "/api/v2"
            val tokens = attachments.map {
                post("$api/uploads?filename=${URLEncoder.encode(it.filename, "UTF-8")}", it.mimeType, it.data)
                    .getJSONObject("upload").getString("token")
            }
            val body = listOfNotNull(description.orEmpty(), "", topicValue?.let { "Topic: $it" }, "App: $appId")
                .joinToString("\n")
            val request = JSONObject()
                .put("requester", JSONObject().put("name", name ?: email).put("email", email))
                .put("subject", subject)
                .put("comment", JSONObject().put("body", body).put("uploads", JSONArray(tokens)))
            post("$api/requests", "application/json", JSONObject().put("request", request).toString().toByteArray())
            SubmitResult(true)
        } catch (e: Exception) {
            SubmitResult(false, e.message)
        }
    }

    private fun post(url: String, contentType: String, body: ByteArray): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.setRequestProperty("Accept", "application/json")
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            if (code !in 200..299) {
                val answer = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                throw IOException("Zendesk answered HTTP $code $answer".trim())
            }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
