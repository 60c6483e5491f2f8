// Stand-in for the LanteZo chat server, used by the tests and the start: accounts (users with salted
// password hashes) and sessions (access and refresh tokens with expiry, tied to a device).
package com.lantezo.stub

import java.security.MessageDigest
import java.security.SecureRandom

/** Users and their token sessions. */
class Accounts {
    /** A registered user. */
    class User(
        val id: String,
        val username: String,
        var nickname: String,
        private val salt: ByteArray,
        private val hash: String,
        var avatarKey: String? = null,
        var bio: String? = null,
        var lastSeenAt: Long = System.currentTimeMillis(),
    ) {
        /** Whether [password] matches the stored hash. */
        fun checks(password: String): Boolean = hash == hashOf(salt, password)
    }

    /** One signed-in device: an access token and the refresh token that renews it. */
    class Session(
        val userId: String,
        val deviceId: String?,
        val accessToken: String,
        val accessExpiresAt: Long,
        val refreshToken: String,
        val refreshExpiresAt: Long,
    )

    /** Users by id, in registration order. */
    val users = LinkedHashMap<String, User>()
    private val sessions = mutableListOf<Session>()
    private var nextUser = 0

    /** Access token lifetime in seconds (what `expiresIn` reports). */
    var accessTtlSeconds = 15 * 60L
    /** Refresh token lifetime in seconds. */
    var refreshTtlSeconds = 30 * 24 * 3600L

    /** Creates a user (2001 when the name is taken) and signs it in. */
    fun register(username: String?, password: String?, nickname: String?, deviceId: String?): Session {
        if (username.isNullOrBlank() || password.isNullOrBlank()) throw StubError(400, "1001", "用户名和密码不能为空")
        if (users.values.any { it.username.equals(username, ignoreCase = true) }) throw StubError(409, "2001", "用户名已存在")
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val user = User("u${++nextUser}", username, nickname?.ifBlank { null } ?: username, salt, hashOf(salt, password))
        users[user.id] = user
        return open(user.id, deviceId)
    }

    /** Signs a user in by name and password (2002 otherwise). */
    fun login(username: String?, password: String?, deviceId: String?): Session {
        val user = users.values.firstOrNull { it.username.equals(username, ignoreCase = true) }
        if (user == null || password == null || !user.checks(password)) throw StubError(401, "2002", "用户名或密码错误")
        return open(user.id, deviceId)
    }

    /** Swaps a valid refresh token for a new pair; the old pair stops working. */
    fun refresh(refreshToken: String?): Session {
        val old = sessions.firstOrNull { it.refreshToken == refreshToken } ?: throw StubError(401, "1002", "无效的刷新令牌")
        sessions.remove(old)
        if (old.refreshExpiresAt <= now()) throw StubError(401, "1003", "刷新令牌已过期")
        return open(old.userId, old.deviceId)
    }

    /** Ends [session] and every other session of its user on [deviceId]. */
    fun logout(session: Session, deviceId: String?) {
        sessions.removeAll { it === session || (it.userId == session.userId && deviceId != null && it.deviceId == deviceId) }
    }

    /** The session of access [token]: 401 1002 when unknown, 1003 when expired. */
    fun authenticate(token: String?): Session {
        val session = sessions.firstOrNull { it.accessToken == token } ?: throw StubError(401, "1002", "未登录或令牌无效")
        if (session.accessExpiresAt <= now()) throw StubError(401, "1003", "令牌已过期")
        return session
    }

    /** Removes user [userId] and every session it has. */
    fun remove(userId: String) {
        users.remove(userId)
        sessions.removeAll { it.userId == userId }
    }

    /** The user of [id] (1005 when absent). */
    fun user(id: String): User = users[id] ?: throw StubError(404, "1005", "用户不存在")

    /** UserDto: `{id, username, nickname, avatarKey?, bio?, status, lastSeenAt}`. */
    fun userJson(user: User, online: Boolean): Map<String, Any?> = mapOf(
        "id" to user.id,
        "username" to user.username,
        "nickname" to user.nickname,
        "avatarKey" to user.avatarKey,
        "bio" to user.bio,
        "status" to if (online) "online" else "offline",
        "lastSeenAt" to user.lastSeenAt,
    )

    private fun open(userId: String, deviceId: String?): Session {
        val now = now()
        return Session(userId, deviceId, token(), now + accessTtlSeconds * 1000, token(), now + refreshTtlSeconds * 1000)
            .also { sessions += it }
    }

    private fun now() = System.currentTimeMillis()

    private companion object {
        val random = SecureRandom()

        fun token(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

        fun hashOf(salt: ByteArray, password: String): String = MessageDigest.getInstance("SHA-256")
            .apply { update(salt) }
            .digest(password.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
