// Stand-in for the LanteZo chat server, used by the tests and the start: user search and detail with
// the viewer's relation, and the caller's own profile under /api/users/me (update, avatar, delete).
package com.lantezo.stub

/** Registers the /api/users routes; search, me and avatar come before `{userId}`. */
fun userRoutes(router: Router, accounts: Accounts, friends: Friends, files: FileStore, hub: WsHub) {
    fun detail(user: Accounts.User, viewer: String): Map<String, Any?> = accounts.userJson(user, hub.isOnline(user.id)) +
        ("relation" to if (user.id == viewer) null else friends.relation(viewer, user.id))

    router.add("GET", "/api/users/search") { c ->
        val viewer = c.session.userId
        val q = c.query("q")?.trim().orEmpty()
        val limit = c.query("limit")?.toIntOrNull() ?: 20
        val found = if (q.isEmpty()) emptyList() else accounts.users.values.filter {
            it.id != viewer && (it.username.contains(q, ignoreCase = true) || it.nickname.contains(q, ignoreCase = true))
        }
        mapOf(
            "items" to found.take(limit).map {
                mapOf(
                    "id" to it.id, "username" to it.username, "nickname" to it.nickname,
                    "avatarKey" to it.avatarKey, "relation" to friends.relation(viewer, it.id),
                )
            },
            "hasMore" to (found.size > limit),
        )
    }
    router.add("PATCH", "/api/users/me") { c ->
        val user = accounts.user(c.session.userId)
        c.str("nickname")?.let { user.nickname = it.trim().ifEmpty { throw StubError(400, "1001", "昵称不能为空") } }
        c.str("bio")?.let { user.bio = it }
        c.str("avatarKey")?.let { key ->
            if (key !in files.files) throw StubError(400, "1001", "头像文件不存在")
            user.avatarKey = key
        }
        mapOf("user" to detail(user, user.id))
    }
    router.add("POST", "/api/users/avatar") { c ->
        val user = accounts.user(c.session.userId)
        val stored = files.receive(c, "image")
        user.avatarKey = stored.key
        mapOf("key" to stored.key)
    }
    router.add("DELETE", "/api/users/me") { c ->
        val userId = c.session.userId
        friends.removeUser(userId)
        accounts.remove(userId)
        hub.close(userId, null)
        mapOf("ok" to true)
    }
    router.add("GET", "/api/users/{userId}") { c ->
        val viewer = c.session.userId
        detail(accounts.user(c.params.getValue("userId")), viewer)
    }
}
