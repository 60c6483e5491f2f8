// Stand-in for the LanteZo chat server, used by the tests and the start: sending on the WebSocket
// (send_message → ack and new_message, typing relayed), history, deleting a conversation and recall
// (message_recall pushed to the conversation's other members).
package com.lantezo.stub

/** Registers send_message and typing on the socket, and the history, delete and recall routes. */
fun messagingRoutes(router: Router, hub: WsHub, chats: Chats) {
    hub.on("send_message") { conn, data ->
        val clientMsgId = data.str("clientMsgId")
        try {
            val convId = data.str("conversationId") ?: throw StubError(400, "1001", "缺少会话")
            // A resend with a known clientMsgId gets the first answer again instead of a second message.
            val m = chats.messages.firstOrNull { it.senderId == conn.userId && clientMsgId != null && it.clientMsgId == clientMsgId }
                ?: chats.post(conn.userId, convId, data.str("contentType") ?: "text", data.str("text"), clientMsgId,
                    data.get("attachment")?.takeIf { it.isJsonObject }?.asJsonObject, data.long("replyToSeq"))
            hub.push(conn.userId, "ack", mapOf(
                "clientMsgId" to clientMsgId, "seq" to m.seq, "msgId" to m.msgId,
                "conversationId" to chats.conversationId(m, conn.userId), "serverTs" to m.createdAt,
            ))
            (chats.audience(m) - conn.userId).forEach { hub.push(it, "new_message", chats.messageJson(m, it)) }
        } catch (e: StubError) {
            hub.push(conn.userId, "error", mapOf("code" to e.code, "message" to e.message, "clientMsgId" to clientMsgId, "fatal" to true))
        }
    }
    hub.on("typing") { conn, data ->
        val convId = data.str("conversationId") ?: return@on
        val group = chats.groups[convId.removePrefix("g:")]?.takeIf { convId.startsWith("g:") }
        val view = if (group != null) convId else "u:${conn.userId}"
        val typing = data.get("typing")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
        ((group?.members ?: setOf(convId.removePrefix("u:"))) - conn.userId).forEach {
            hub.push(it, "typing", mapOf("conversationId" to view, "userId" to conn.userId, "typing" to typing))
        }
    }
    router.add("GET", "/api/conversations/{convId}/messages") { c ->
        val viewer = c.session.userId
        val before = c.query("beforeSeq")?.toLongOrNull() ?: Long.MAX_VALUE
        val limit = c.query("limit")?.toIntOrNull() ?: 50
        val older = chats.visible(viewer).filter { chats.conversationId(it, viewer) == c.params["convId"] && it.seq < before }
        val page = older.takeLast(limit)
        mapOf(
            "items" to page.map { chats.messageJson(it, viewer) },
            "hasMore" to (older.size > page.size), "nextBeforeSeq" to page.firstOrNull()?.seq,
        )
    }
    router.add("DELETE", "/api/conversations/{convId}") { c ->
        val viewer = c.session.userId
        val convId = c.params["convId"]!!
        chats.visible(viewer).lastOrNull { chats.conversationId(it, viewer) == convId }
            ?.let { chats.deletedUpTo[viewer to convId] = it.seq }
        mapOf("ok" to true)
    }
    router.add("POST", "/api/messages/{seq}/recall") { c ->
        val viewer = c.session.userId
        val m = chats.visible(viewer).firstOrNull { it.seq == c.params["seq"]?.toLongOrNull() }
            ?: throw StubError(404, "1005", "消息不存在")
        if (m.senderId != viewer) throw StubError(403, "1004", "只能撤回自己的消息")
        if (System.currentTimeMillis() - m.createdAt > chats.recallWindowMs) throw StubError(400, "5003", "已超过可撤回时间")
        m.recalled = true
        (chats.audience(m) - viewer).forEach {
            hub.push(it, "message_recall", mapOf("conversationId" to chats.conversationId(m, it), "msgSeq" to m.seq))
        }
        mapOf("ok" to true)
    }
}
