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
 * Files a request with the Zendesk account [appName] (https://<appName>.zendesk.com) through its
 * public Requests API: each attachment is uploaded first and its token is attached to the comment;
 * the app id and the topic go in as tags.
 */
object ZendeskSupportService {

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
            val base = "https://$appName.zendesk.com/api/v2"
            val tokens = attachments.map {
                val reply = post("$base/uploads.json?filename=${URLEncoder.encode(it.filename, "UTF-8")}", it.mimeType, it.data)
                JSONObject(reply).getJSONObject("upload").getString("token")
            }
            val request = JSONObject()
                .put("requester", JSONObject().put("name", name ?: email.orEmpty()).put("email", email.orEmpty()))
                .put("subject", subject.orEmpty())
                .put("comment", JSONObject().put("body", description.orEmpty()).put("uploads", JSONArray(tokens)))
                .put("tags", JSONArray(listOfNotNull(appId, topicValue).map { it.lowercase().replace(' ', '_') }))
            post("$base/requests.json", "application/json", JSONObject().put("request", request).toString().toByteArray())
            SubmitResult(true)
        } catch (e: Exception) {
            SubmitResult(false, e.message)
        }
    }

    private fun post(url: String, contentType: String, body: ByteArray): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", contentType)
            connection.outputStream.use { it.write(body) }
            if (connection.responseCode !in 200..299) throw IOException("Zendesk answered HTTP ${connection.responseCode}")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
