/*
 * Persists connection, identity, room, VOX and mic gain settings in a private SharedPreferences
 * file. Getters read the stored value on every access. Setters save with apply, so the disk write
 * is asynchronous but later reads see the new value.
 */
package com.renriro.app.data

import android.content.Context
import android.content.SharedPreferences

/** Simple SharedPreferences wrapper */
class AppPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("intercom_prefs", Context.MODE_PRIVATE)

    /**
     * A missing or blank stored host falls back to a fixed default host instead of returning an
     * empty string.
     */
    var serverHost: String
        get() = (prefs.getString("server_host", "") ?: "").ifBlank { "relay.example" }
        set(v) = prefs.edit().putString("server_host", v).apply()

    var serverPort: Int
        get() = prefs.getInt("server_port", 8450)
        set(v) = prefs.edit().putInt("server_port", v).apply()

    var username: String
        get() = prefs.getString("username", "") ?: ""
        set(v) = prefs.edit().putString("username", v).apply()

    var isSetupComplete: Boolean
        get() = prefs.getBoolean("setup_complete", false)
        set(v) = prefs.edit().putBoolean("setup_complete", v).apply()

    /**
     * Returns "general" when the key is missing; the elvis keeps the type non-null.
     */
    var lastRoom: String
        get() = prefs.getString("last_room", "general") ?: "general"
        set(v) = prefs.edit().putString("last_room", v).apply()

    var voxEnabled: Boolean
        get() = prefs.getBoolean("vox_enabled", false)
        set(v) = prefs.edit().putBoolean("vox_enabled", v).apply()

    /**
     * The default of 0.04 equals AudioEngine's initial voxThreshold.
     */
    var voxThreshold: Float
        get() = prefs.getFloat("vox_threshold", 0.04f)
        set(v) = prefs.edit().putFloat("vox_threshold", v).apply()

    /** Scale applied to captured microphone samples, 0.1 to 2.0 from the Settings slider. */
    var micGain: Float
        get() = prefs.getFloat("mic_gain", 1.0f)
        set(v) = prefs.edit().putFloat("mic_gain", v).apply()
}
