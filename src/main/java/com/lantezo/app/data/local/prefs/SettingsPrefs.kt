/*
 * Stores the app's user settings in a Preferences DataStore and exposes them as a Flow of
 * AppSettings, with defaults filled in for missing keys. All reads go through the settings flow,
 * and current() takes one snapshot of it. Each setter runs one DataStore edit on a single key, and
 * some setters clamp or normalise the value before writing it. Instances come from create(), which
 * binds to the store named in the companion.
 */
package com.lantezo.app.data.local.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.io.IOException

/**
 * App settings backed by Preferences DataStore.
 */
class SettingsPrefs(private val dataStore: DataStore<Preferences>) {

    /**
     * A read IOException becomes empty preferences, so every field falls back to its default;
     * other exceptions are rethrown. The defaults are theme "system", glass quality 1, motion,
     * notifications and sound on, and font scale 100. A blank stored URL maps to null.
     */
    val settings: Flow<AppSettings> = dataStore.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { prefs ->
            AppSettings(
                themeMode = prefs[KEY_THEME_MODE] ?: "system",
                glassQuality = prefs[KEY_GLASS_QUALITY] ?: 1f,
                motionEnabled = prefs[KEY_MOTION_ENABLED] ?: true,
                serverBaseUrl = prefs[KEY_SERVER_BASE_URL]?.takeIf { s -> s.isNotBlank() },
                messageNotify = prefs[KEY_MESSAGE_NOTIFY] ?: true,
                soundEnabled = prefs[KEY_SOUND_ENABLED] ?: true,
                fontSizeScale = prefs[KEY_FONT_SCALE] ?: 100,
            )
        }

    /** The stored server URL override; null when none is set. */
    val serverBaseUrlFlow: Flow<String?> = settings.map { it.serverBaseUrl }

    /**
     * Takes only the first emission, so it returns the values at call time without keeping a
     * collector.
     */
    suspend fun current(): AppSettings = settings.first()

    suspend fun setThemeMode(mode: String) {
        dataStore.edit { it[KEY_THEME_MODE] = mode }
    }

    suspend fun setGlassQuality(quality: Float) {
        // Clamped to 0..1, so 1.5 is stored as 1.
        dataStore.edit { it[KEY_GLASS_QUALITY] = quality.coerceIn(0f, 1f) }
    }

    suspend fun setMotionEnabled(enabled: Boolean) {
        dataStore.edit { it[KEY_MOTION_ENABLED] = enabled }
    }

    /** Persisted server URL override; a null or blank value clears it. */
    suspend fun setServerBaseUrl(url: String?) {
        dataStore.edit { prefs ->
            if (url.isNullOrBlank()) {
                prefs.remove(KEY_SERVER_BASE_URL)
            } else {
                // Whitespace is trimmed before trailing slashes are dropped, so " host/api/ " is
                // stored as "host/api".
                prefs[KEY_SERVER_BASE_URL] = url.trim().trimEnd('/')
            }
        }
    }

    suspend fun setMessageNotify(enabled: Boolean) {
        dataStore.edit { it[KEY_MESSAGE_NOTIFY] = enabled }
    }

    suspend fun setSoundEnabled(enabled: Boolean) {
        dataStore.edit { it[KEY_SOUND_ENABLED] = enabled }
    }

    suspend fun setFontSizeScale(percent: Int) {
        // Clamped to 80..140, so 200 is stored as 140 and 50 as 80.
        dataStore.edit { it[KEY_FONT_SCALE] = percent.coerceIn(80, 140) }
    }

    companion object {
        private const val DATA_STORE_NAME = "lantezo_settings"
        /**
         * DataStore allows one active instance per file in a process, and this delegate yields
         * that single instance for each call on the application context.
         */
        private val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = DATA_STORE_NAME)

        /**
         * These key names are what is persisted, so renaming one makes its stored value
         * unreachable.
         */
        private val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        private val KEY_GLASS_QUALITY = floatPreferencesKey("glass_quality")
        private val KEY_MOTION_ENABLED = booleanPreferencesKey("motion_enabled")
        private val KEY_SERVER_BASE_URL = stringPreferencesKey("server_base_url")
        private val KEY_MESSAGE_NOTIFY = booleanPreferencesKey("message_notify")
        private val KEY_SOUND_ENABLED = booleanPreferencesKey("sound_enabled")
        private val KEY_FONT_SCALE = intPreferencesKey("font_scale_percent")

        /**
         * The application context keeps the store independent of any Activity's lifetime.
         */
        fun create(context: Context): SettingsPrefs =
            SettingsPrefs(context.applicationContext.settingsStore)
    }
}
