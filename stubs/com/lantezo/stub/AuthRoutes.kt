// Stand-in for the LanteZo chat server, used by the tests and the start: the account endpoints
// under /api/auth.
package com.lantezo.stub

/** Registers register, login, refresh, logout and me. */
fun authRoutes(router: Router, accounts: Accounts, hub: WsHub) {
    fun result(s: Accounts.Session) = mapOf(
        "accessToken" to s.accessToken,
        "refreshToken" to s.refreshToken,
        "expiresIn" to (s.accessExpiresAt - System.currentTimeMillis()) / 1000,
        "user" to accounts.userJson(accounts.user(s.userId), hub.isOnline(s.userId)),
    )
    router.add("POST", "/api/auth/register") { c ->
        result(accounts.register(c.str("username"), c.str("password"), c.str("nickname"), c.str("deviceId")))
    }
    router.add("POST", "/api/auth/login") { c ->
        val session = accounts.login(c.str("username"), c.str("password"), c.str("deviceId"))
        // Signing in on one device ends the account's sockets on the others.
        hub.kick(session.userId, session.deviceId, "other_device_login")
        result(session)
    }
    router.add("POST", "/api/auth/refresh") { c -> result(accounts.refresh(c.str("refreshToken"))) }
    router.add("POST", "/api/auth/logout") { c ->
        val session = c.session
        val deviceId = c.str("deviceId") ?: session.deviceId
        accounts.logout(session, deviceId)
        hub.close(session.userId, deviceId)
        mapOf("ok" to true)
    }
    router.add("GET", "/api/auth/me") { c ->
        val userId = c.session.userId
        mapOf("user" to accounts.userJson(accounts.user(userId), hub.isOnline(userId)))
    }
}
