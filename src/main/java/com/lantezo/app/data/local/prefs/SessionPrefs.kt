/*
 * Stores the signed-in session (tokens, expiry, profile fields), a persistent device ID and sync
 * watermarks in one SharedPreferences file opened at construction. Every property reads or writes
 * that single instance, and every write is committed synchronously. Token and user getters go
 * through safe readers that turn read exceptions into null or 0, so a damaged store reads as
 * logged out. clear() ends a session but keeps device_id, while clearAll() wipes the whole file.
 */
package com.lantezo.app.data.local.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.lantezo.app.core.util.Logger
import java.security.GeneralSecurityException
import java.util.UUID

/**
 * 会话本地持久化（access / refresh token、当前用户、device_id、last_seq、contacts_version）。
 *
 * - 底层用 EncryptedSharedPreferences；初始化失败时降级为普通 prefs。
 * - device_id 首次读取时生成（UUID），之后保持不变。
 *
 * 上下文通过构造参数传入。
 */
class SessionPrefs(context: Context) {

    /**
     * Built by create(), so it is either the encrypted store or, after an initialization failure,
     * a plain file under the same name.
     */
    private val prefs: SharedPreferences = create(context)

    // ---- token / user ----
    //
    // 读取失败（如密文损坏）时记录警告并按未登录处理：字符串返回 null，数值返回 0。

    private fun getStringSafe(key: String): String? =
        runCatching { prefs.getString(key, null) }
            .onFailure { Logger.w("SessionPrefs", "读取 $key 失败（密文可能已损坏），按未登录处理", it) }
            .getOrNull()

    /**
     * Same contract as getStringSafe for numbers: any exception yields 0, so tokenExpiresAt reads
     * 0 whether it is unreadable or was never set.
     */
    private fun getLongSafe(key: String): Long =
        runCatching { prefs.getLong(key, 0L) }
            .onFailure { Logger.w("SessionPrefs", "读取 $key 失败（密文可能已损坏）", it) }
            .getOrDefault(0L)

    /**
     * Assigning null removes the key through put instead of storing a value.
     */
    var accessToken: String?
        get() = getStringSafe(KEY_ACCESS_TOKEN)
        set(value) = put(KEY_ACCESS_TOKEN, value)

    var refreshToken: String?
        get() = getStringSafe(KEY_REFRESH_TOKEN)
        set(value) = put(KEY_REFRESH_TOKEN, value)

    /** access token 过期时间。 */
    var tokenExpiresAt: Long
        get() = getLongSafe(KEY_TOKEN_EXPIRES_AT)
        set(value) { prefs.edit().putLong(KEY_TOKEN_EXPIRES_AT, value).commit() }

    var userId: String?
        get() = getStringSafe(KEY_USER_ID)
        set(value) = put(KEY_USER_ID, value)

    var username: String?
        get() = getStringSafe(KEY_USERNAME)
        set(value) = put(KEY_USERNAME, value)

    var nickname: String?
        get() = getStringSafe(KEY_NICKNAME)
        set(value) = put(KEY_NICKNAME, value)

    var avatarKey: String?
        get() = getStringSafe(KEY_AVATAR_KEY)
        set(value) = put(KEY_AVATAR_KEY, value)

    // ---- device ----

    /** 设备唯一标识（UUID，首次读取时生成并保存）。 */
    val deviceId: String
        get() {
            // Read without a safe wrapper; a blank stored value counts as missing and is replaced.
            val existing = prefs.getString(KEY_DEVICE_ID, null)
            if (!existing.isNullOrBlank()) return existing
            val fresh = UUID.randomUUID().toString()
            // Saved before returning, so later reads return this same ID; clear() leaves it in
            // place and only clearAll() removes it.
            put(KEY_DEVICE_ID, fresh)
            return fresh
        }

    // ---- watermarks ----

    var lastSeq: Long
        get() = prefs.getLong(KEY_LAST_SEQ, 0L)
        set(value) { prefs.edit().putLong(KEY_LAST_SEQ, value).commit() }

    /**
     * Defaults to 0 when unset, so after clear() sync starts from version 0.
     */
    var contactsVersion: Long
        get() = prefs.getLong(KEY_CONTACTS_VERSION, 0L)
        set(value) { prefs.edit().putLong(KEY_CONTACTS_VERSION, value).commit() }

    /** 服务端时间与设备时间之差（ms），默认 0。 */
    var clockSkewMs: Long
        get() = prefs.getLong(KEY_CLOCK_SKEW, 0L)
        set(value) { prefs.edit().putLong(KEY_CLOCK_SKEW, value).commit() }

    /**
     * Needs both a non-blank access token and a non-blank user ID; a failed read returns null,
     * which makes this false.
     */
    val isLoggedIn: Boolean
        get() = !accessToken.isNullOrBlank() && !userId.isNullOrBlank()

    /** 清除 token、用户信息和同步水位（保留 device_id）。 */
    fun clear() {
        // All removals share one editor and one commit, so they are applied together;
        // clock_skew_ms and device_id are not listed and survive.
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_TOKEN_EXPIRES_AT)
            .remove(KEY_USER_ID)
            .remove(KEY_USERNAME)
            .remove(KEY_NICKNAME)
            .remove(KEY_AVATAR_KEY)
            .remove(KEY_LAST_SEQ)
            .remove(KEY_CONTACTS_VERSION)
            .commit()
    }

    /** 清全部（含 device_id）。 */
    fun clearAll() {
        prefs.edit().clear().commit()
    }

    /**
     * With null the key is deleted, so the safe getters then return null; otherwise the string is
     * stored.
     */
    private fun put(key: String, value: String?) {
        if (value == null) prefs.edit().remove(key).commit()
        else prefs.edit().putString(key, value).commit()
    }

    companion object {
        /**
         * The encrypted store and the plain fallback share this name, so fallback deletes the file
         * before opening it.
         */
        private const val FILE_NAME = "lantezo_session"

        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_TOKEN_EXPIRES_AT = "token_expires_at"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USERNAME = "username"
        private const val KEY_NICKNAME = "nickname"
        private const val KEY_AVATAR_KEY = "avatar_key"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_LAST_SEQ = "last_seq"
        private const val KEY_CONTACTS_VERSION = "contacts_version"
        private const val KEY_CLOCK_SKEW = "clock_skew_ms"

        /**
         * 创建加密 SharedPreferences。
         *
         * 初始化抛出 GeneralSecurityException 或 RuntimeException 时：log 警告 + 删除旧的 prefs 文件 +
         * 降级为普通 prefs。代价是当前会话丢失（等同未登录），用户重新登录即可恢复。
         */
        private fun create(context: Context): SharedPreferences {
            val appContext = context.applicationContext
            // Preference names use AES256_SIV, which is deterministic, so a given key name maps to
            // the same stored entry each time; values use AES256_GCM.
            return try {
                val masterKey = MasterKey.Builder(appContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    appContext,
                    FILE_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: GeneralSecurityException) {
                // Both failure types are handled the same way; only the label passed to the log
                // differs.
                fallback(appContext, e, "GeneralSecurityException")
            } catch (e: RuntimeException) {
                fallback(appContext, e, "RuntimeException")
            }
        }

        private fun fallback(context: Context, e: Throwable, kind: String): SharedPreferences {
            Logger.w("SessionPrefs", "EncryptedSharedPreferences 初始化失败($kind)，将清空损坏的会话数据后降级为普通 prefs", e)
            return try {
                // Deleting first discards whatever the file held, so the plain prefs start empty
                // and the user must sign in again.
                context.deleteSharedPreferences(FILE_NAME)
                Logger.i("SessionPrefs", "已清除损坏的 $FILE_NAME，用户需重新登录")
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            } catch (inner: Throwable) {
                // 删除失败时仍直接打开普通 prefs
                Logger.w("SessionPrefs", "清除损坏 prefs 失败，仍以普通 prefs 打开", inner)
                // When deletion throws, the file is opened as it is, with whatever entries it
                // still holds.
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
            }
        }
    }
}
