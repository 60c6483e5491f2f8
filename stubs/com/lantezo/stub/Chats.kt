// Stand-in for the LanteZo chat server, used by the tests and the start: messages with one growing
// seq, each viewer's conversations derived from them, and the sync commands on the WebSocket.
package com.lantezo.stub

/**
 * Messages (one global, growing seq) and what each viewer sees of them. A single chat is `u:<peer>`
 * from each side.
 */
class Chats(private val accounts: Accounts) {
    /** One stored message. */
    class Message(
        val seq: Long,
        val msgId: String,
        val clientMsgId: String?,
        val senderId: String,
        val toUserId: String,
        val contentType: String,
        val text: String?,
        val createdAt: Long,
    )

    /** Every message in seq order. */
    val messages = mutableListOf<Message>()
    /** Read pointers: (viewer, conversationId) → the highest seq the viewer has read. */
    val readUpTo = HashMap<Pair<String, String>, Long>()
    /** Last seq each (user, device) acknowledged through sync_ack. */
    val syncAcks = HashMap<Pair<String, String>, Long>()
    /** Contacts version per user; the friend and group parts bump it. */
    val contactsVersion = HashMap<String, Long>()

    /** The viewer's conversation id of [m]. */
    fun conversationId(m: Message, viewer: String): String = "u:" + if (m.senderId == viewer) m.toUserId else m.senderId

    /** MessageDto as [viewer] receives it. */
    fun messageJson(m: Message, viewer: String): Map<String, Any?> {
        val sender = accounts.users[m.senderId]
        return mapOf(
            "seq" to m.seq, "msgId" to m.msgId, "clientMsgId" to m.clientMsgId,
            "conversationId" to conversationId(m, viewer), "conversationType" to "single",
            "senderId" to m.senderId, "senderNickname" to sender?.nickname.orEmpty(), "senderAvatar" to sender?.avatarKey,
            "contentType" to m.contentType, "text" to m.text, "createdAt" to m.createdAt,
        )
    }

    /** Stores a message from [senderId] to [toUserId] under the next seq. */
    fun append(senderId: String, toUserId: String, contentType: String, text: String?): Message {
        val seq = (messages.lastOrNull()?.seq ?: 0L) + 1
        return Message(seq, "m$seq", null, senderId, toUserId, contentType, text, System.currentTimeMillis())
            .also { messages += it }
    }

    private fun visible(viewer: String) = messages.filter { it.senderId == viewer || it.toUserId == viewer }

    private fun unread(viewer: String, convId: String, list: List<Message>): Int {
        val read = readUpTo[viewer to convId] ?: 0L
        return list.count { it.senderId != viewer && it.seq > read }
    }

    /** ConversationDto items of [viewer], newest first, changed after [updatedAfter]. */
    fun conversations(viewer: String, updatedAfter: Long?, limit: Int): Map<String, Any> {
        val all = visible(viewer).groupBy { conversationId(it, viewer) }.map { (convId, list) ->
            val last = list.last()
            val peer = accounts.users[convId.removePrefix("u:")]
            mapOf(
                "convId" to convId, "type" to "single", "peerId" to peer?.id,
                "title" to (peer?.nickname ?: convId), "avatarKey" to peer?.avatarKey,
                "lastMsgText" to (last.text ?: PLACEHOLDERS[last.contentType] ?: "[消息]"),
                "lastMsgAt" to last.createdAt, "lastSeq" to last.seq, "unread" to unread(viewer, convId, list),
            )
        }.filter { (it["lastMsgAt"] as Long) > (updatedAfter ?: 0L) }.sortedByDescending { it["lastMsgAt"] as Long }
        return mapOf("items" to all.take(limit), "hasMore" to (all.size > limit), "serverTime" to System.currentTimeMillis())
    }

    /** The auth_ok fields for [userId]: its last visible seq and unread total. */
    fun authOk(userId: String): Map<String, Any?> {
        val mine = visible(userId)
        val unread = mine.groupBy { conversationId(it, userId) }.entries.sumOf { (id, list) -> unread(userId, id, list) }
        return mapOf("lastSeq" to (mine.lastOrNull()?.seq ?: 0L), "unreadTotal" to unread)
    }

    /** Registers GET /api/conversations and the sync frames. */
    fun install(router: Router, hub: WsHub) {
        router.add("GET", "/api/conversations") { c ->
            conversations(c.session.userId, c.query("updatedAfter")?.toLongOrNull(), c.query("limit")?.toIntOrNull() ?: 50)
        }
        hub.command("sync_offline") { conn, data ->
            val since = data.long("sinceSeq") ?: 0L
            val after = visible(conn.userId).filter { it.seq > since }
            val batch = after.take((data.long("limit") ?: 100L).toInt())
            val next = batch.lastOrNull()?.seq ?: since
            if (batch.isNotEmpty()) {
                hub.push(conn.userId, "sync_batch", mapOf(
                    "messages" to batch.map { messageJson(it, conn.userId) },
                    "hasMore" to (after.size > batch.size), "nextSinceSeq" to next,
                ))
            }
            mapOf("has_more" to (after.size > batch.size), "next_since_seq" to next)
        }
        hub.on("sync_ack") { conn, data -> syncAcks[conn.userId to conn.deviceId] = data.long("lastSeq") ?: 0L }
        hub.command("sync_conversations") { conn, data ->
            conversations(conn.userId, data.long("updatedAfter"), (data.long("limit") ?: 30L).toInt())
        }
        hub.command("sync_contacts") { conn, _ -> mapOf("version" to (contactsVersion[conn.userId] ?: 0L)) }
        hub.on("read_receipt") { conn, data ->
            val convId = data.str("conversationId") ?: return@on
            val upTo = data.long("upToSeq") ?: return@on
            readUpTo[conn.userId to convId] = maxOf(upTo, readUpTo[conn.userId to convId] ?: 0L)
        }
    }

    private companion object {
        val PLACEHOLDERS = mapOf("image" to "[图片]", "voice" to "[语音]", "video" to "[视频]", "file" to "[文件]")
    }
}
