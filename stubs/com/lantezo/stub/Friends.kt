// Stand-in for the LanteZo chat server, used by the tests and the start: friendships and friend
// requests (create, list, accept, reject; friends list and delete) and their WebSocket events.
package com.lantezo.stub

/**
 * Friendships (unordered pairs of user ids) and friend requests, which keep their status once
 * answered. Accepting one opens the single chat with a system message.
 */
class Friends(private val accounts: Accounts, private val chats: Chats, private val hub: WsHub) {
    /** One friend request from [fromId] to [toId]. */
    class Request(
        val id: String,
        val fromId: String,
        val toId: String,
        val message: String?,
        var status: String,
        val createdAt: Long,
    )

    /** Friendships: the pair of ids (smaller first) → when it began. */
    val friendships = HashMap<Pair<String, String>, Long>()
    /** Every request in creation order. */
    val requests = mutableListOf<Request>()
    private var nextRequest = 0

    private fun pair(a: String, b: String) = if (a < b) a to b else b to a

    /** Whether [a] and [b] are friends. */
    fun areFriends(a: String, b: String): Boolean = pair(a, b) in friendships

    /** Makes [a] and [b] friends from now on. */
    fun befriend(a: String, b: String) {
        friendships[pair(a, b)] = System.currentTimeMillis()
    }

    /** What [target] is to [viewer]: friend, requested (the viewer asked), pending (the target asked) or none. */
    fun relation(viewer: String, target: String): String = when {
        areFriends(viewer, target) -> "friend"
        requests.any { it.fromId == viewer && it.toId == target && it.status == PENDING } -> "requested"
        requests.any { it.fromId == target && it.toId == viewer && it.status == PENDING } -> "pending"
        else -> "none"
    }

    /** Friend ids of [userId]. */
    fun friendsOf(userId: String): List<String> =
        friendships.keys.mapNotNull { (a, b) -> if (a == userId) b else if (b == userId) a else null }

    /** Sends a request; refuses oneself (3004), a friend (3001) and a pair with a pending request (3002). */
    fun request(fromId: String, toId: String?, message: String?): Request {
        val to = accounts.user(toId ?: throw StubError(400, "1001", "缺少 toUserId"))
        if (to.id == fromId) throw StubError(400, "3004", "不能添加自己为好友")
        if (areFriends(fromId, to.id)) throw StubError(409, "3001", "已经是好友")
        if (relation(fromId, to.id) != "none") throw StubError(409, "3002", "好友申请已存在")
        val r = Request("r${++nextRequest}", fromId, to.id, message?.ifBlank { null }, PENDING, System.currentTimeMillis())
        requests += r
        hub.push(to.id, "friend_request_event", event(r, "created"))
        return r
    }

    /** Accepts request [id] addressed to [viewer]: the two become friends and their chat opens. */
    fun accept(viewer: String, id: String?): Map<String, Any?> {
        val r = answerable(viewer, id)
        r.status = "accepted"
        val since = System.currentTimeMillis()
        friendships[pair(r.fromId, r.toId)] = since
        bump(r.fromId, r.toId)
        val opening = chats.post(senderId = r.toId, convId = "u:${r.fromId}", contentType = "system", text = OPENING)
        listOf(r.fromId, r.toId).forEach { hub.push(it, "new_message", chats.messageJson(opening, it)) }
        hub.push(r.fromId, "friend_request_event", event(r, "accepted"))
        val accepter = accounts.user(r.toId)
        hub.push(r.fromId, "friend_event", mapOf(
            "action" to "added", "userId" to accepter.id, "nickname" to accepter.nickname,
            "avatar" to accepter.avatarKey, "conversationId" to "u:${accepter.id}",
        ))
        return mapOf("friend" to friendJson(r.fromId, since), "conversationId" to "u:${r.fromId}")
    }

    /** Rejects request [id] addressed to [viewer]. */
    fun reject(viewer: String, id: String?) {
        val r = answerable(viewer, id)
        r.status = "rejected"
        hub.push(r.fromId, "friend_request_event", event(r, "rejected"))
    }

    /** Ends the friendship of [viewer] and [peerId] (3003 when there is none) and tells the peer. */
    fun delete(viewer: String, peerId: String) {
        if (friendships.remove(pair(viewer, peerId)) == null) throw StubError(404, "3003", "不是好友")
        bump(viewer, peerId)
        hub.push(peerId, "friend_event", mapOf("action" to "removed", "userId" to viewer))
    }

    /** Drops every friendship and request of [userId], telling each former friend. */
    fun removeUser(userId: String) {
        friendsOf(userId).forEach { delete(userId, it) }
        requests.removeAll { it.fromId == userId || it.toId == userId }
    }

    /** Registers the friends and friend-request routes. */
    fun install(router: Router) {
        router.add("GET", "/api/friends") { c ->
            val me = c.session.userId
            mapOf("items" to friendsOf(me).map { friendJson(it, friendships.getValue(pair(me, it))) }.sortedBy { it["createdAt"] as Long })
        }
        router.add("DELETE", "/api/friends/{userId}") { c ->
            delete(c.session.userId, c.params.getValue("userId"))
            mapOf("ok" to true)
        }
        router.add("POST", "/api/friend-requests") { c ->
            mapOf("request" to requestJson(request(c.session.userId, c.str("toUserId"), c.str("message"))))
        }
        router.add("GET", "/api/friend-requests") { c ->
            val me = c.session.userId
            val mine = when (c.query("direction")) {
                "in" -> requests.filter { it.toId == me }
                "out" -> requests.filter { it.fromId == me }
                else -> throw StubError(400, "1001", "direction 须为 in 或 out")
            }
            mapOf("items" to mine.reversed().map { r ->
                mapOf(
                    "id" to r.id, "from" to brief(r.fromId), "to" to brief(r.toId),
                    "message" to r.message, "status" to r.status, "createdAt" to r.createdAt,
                )
            })
        }
        router.add("POST", "/api/friend-requests/{id}/accept") { c -> accept(c.session.userId, c.params["id"]) }
        router.add("POST", "/api/friend-requests/{id}/reject") { c ->
            reject(c.session.userId, c.params["id"])
            mapOf("ok" to true)
        }
    }

    private fun answerable(viewer: String, id: String?): Request {
        val r = requests.firstOrNull { it.id == id } ?: throw StubError(404, "1005", "好友申请不存在")
        if (r.toId != viewer) throw StubError(403, "1004", "无权处理该申请")
        if (r.status != PENDING) throw StubError(409, "1001", "该申请已处理")
        return r
    }

    private fun bump(vararg userIds: String) {
        userIds.forEach { chats.contactsVersion[it] = (chats.contactsVersion[it] ?: 0L) + 1 }
    }

    private fun friendJson(userId: String, since: Long): Map<String, Any?> {
        val u = accounts.user(userId)
        return mapOf("id" to u.id, "username" to u.username, "nickname" to u.nickname, "avatarKey" to u.avatarKey, "createdAt" to since)
    }

    private fun brief(userId: String): Map<String, Any?> {
        val u = accounts.users[userId]
        return mapOf("id" to userId, "nickname" to u?.nickname.orEmpty(), "avatarKey" to u?.avatarKey)
    }

    private fun requestJson(r: Request) = mapOf(
        "id" to r.id, "fromUserId" to r.fromId, "toUserId" to r.toId,
        "message" to r.message, "status" to r.status, "createdAt" to r.createdAt,
    )

    private fun event(r: Request, action: String): Map<String, Any?> {
        val from = accounts.users[r.fromId]
        return mapOf(
            "action" to action, "requestId" to r.id, "fromUserId" to r.fromId, "fromNickname" to from?.nickname,
            "fromAvatar" to from?.avatarKey, "toUserId" to r.toId, "message" to r.message, "createdAt" to r.createdAt,
        )
    }

    companion object {
        private const val PENDING = "pending"
        /** The system message that opens the chat of two new friends. */
        const val OPENING = "我们已经是好友了，现在开始聊天吧"
    }
}
