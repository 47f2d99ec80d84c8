package com.renriro.app.ui.screens

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

private const val APP_VERSION = "2.4"

/**
 * Asks the server at http://host:port/version for the newest version, its notes and download url.
 * The status is "update_available" when that version is newer than the app's, "up_to_date" when
 * not, and "error" when the server can't be reached or answers anything else. Blocks: call it off
 * the main thread.
 */
fun checkForUpdates(
    host: String,
    port: Int,
    onVersion: (String) -> Unit,
    onNotes: (String) -> Unit,
    onUrl: (String) -> Unit,
    onStatus: (String) -> Unit,
) {
    try {
        val body = OkHttpClient().newCall(Request.Builder().url("http://$host:$port/version").build())
            .execute().use { response ->
                check(response.isSuccessful) { "HTTP ${response.code}" }
                response.body!!.string()
            }
        val json = Gson().fromJson(body, JsonObject::class.java)
        val version = json.get("version").asString
        onVersion(version)
        onNotes(json.get("notes")?.asString ?: "")
        onUrl(json.get("url")?.asString ?: "")
        onStatus(if (isNewer(version, APP_VERSION)) "update_available" else "up_to_date")
    } catch (e: Exception) {
        onStatus("error")
    }
}

// Compares dotted versions part by part as numbers, so "2.10" is newer than "2.4".
private fun isNewer(remote: String, current: String): Boolean {
    val r = remote.split('.').map { it.trim().toInt() }
    val c = current.split('.').map { it.toInt() }
    for (i in 0 until maxOf(r.size, c.size)) {
        val diff = r.getOrElse(i) { 0 } - c.getOrElse(i) { 0 }
        if (diff != 0) return diff > 0
    }
    return false
}
