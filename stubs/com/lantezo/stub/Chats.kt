// Stand-in for the LanteZo chat server, used by the tests and the start: messages with one growing
// seq, each viewer's conversations derived from them, and the sync commands on the WebSocket.
package com.lantezo.stub

import com.google.gson.JsonObject

/**
 * Messages (one global, growing seq) and what each viewer sees of them. A single chat is `u:<peer>`
 * from each side, a group chat `g:<group>`.
 */
class Chats(private val accounts: Accounts) {
    /** One stored message; [toUserId] is the peer of a single chat, [groupId] the group of a group chat. */
    class Message(
        val seq: Long,
        val msgId: String,
        val clientMsgId: String?,
        val senderId: String,
        val toUserId: String,
        val contentType: String,
        val text: String?,
        val createdAt: Long,
        val groupId: String? = null,
        val attachment: JsonObject? = null,
        val replyToSeq: Long? = null,
        var recalled: Boolean = false,
    )

    /** Every message in seq order. */
    val messages = mutableListOf<Message>()
    /** Read pointers: (viewer, conversationId) → the highest seq the viewer has read. */
    val readUpTo = HashMap<Pair<String, String>, Long>()
    /** Last seq each (user, device) acknowledged through sync_ack. */
    val syncAcks = HashMap<Pair<String, String>, Long>()
    /** Contacts version per user; the friend and group parts bump it. */
    val contactsVersion = HashMap<String, Long>()
    /** The friend part, which keeps friendships; single chats need one (3003). */
    lateinit var friends: Friends
    /** The group part, which keeps groups and members; group chats need membership (4001). */
    lateinit var groups: Groups
    /** Conversations a viewer deleted: (viewer, conversationId) → the last seq hidden. */
    val deletedUpTo = HashMap<Pair<String, String>, Long>()
    /** How long after sending a message may be recalled (5003 after that). */
    var recallWindowMs = 2 * 60_000L

    /** Makes [a] and [b] friends. */
    fun befriend(a: String, b: String) = friends.befriend(a, b)

    /** Whether [a] and [b] are friends. */
    fun areFriends(a: String, b: String): Boolean = friends.areFriends(a, b)

    /**
     * Stores a message of [senderId] in its conversation [convId] (`u:<peer>` or `g:<group>`) with the next
     * seq: 3003 without friendship, 4001 outside the group, 3004 to oneself, 1005 to nobody.
     */
    fun post(
        senderId: String, convId: String, contentType: String, text: String?,
        clientMsgId: String? = null, attachment: JsonObject? = null, replyToSeq: Long? = null,
    ): Message {
        val groupId = convId.removePrefix("g:").takeIf { convId.startsWith("g:") }
        val peer = if (groupId == null) convId.removePrefix("u:") else ""
        when {
            groupId != null -> if (senderId !in groups[groupId]?.members.orEmpty()) throw StubError(403, "4001", "你不是该群成员")
            peer == senderId -> throw StubError(400, "3004", "不能给自己发消息")
            peer !in accounts.users -> throw StubError(404, "1005", "用户不存在")
            !areFriends(senderId, peer) -> throw StubError(403, "3003", "对方还不是你的好友")
        }
        val seq = (messages.lastOrNull()?.seq ?: 0L) + 1
        return Message(seq, "m$seq", clientMsgId, senderId, peer, contentType, text, System.currentTimeMillis(), groupId, attachment, replyToSeq)
            .also { messages += it }
    }

    /** The viewer's conversation id of [m]. */
    fun conversationId(m: Message, viewer: String): String =
        m.groupId?.let { "g:$it" } ?: ("u:" + if (m.senderId == viewer) m.toUserId else m.senderId)

    /** The users who see [m]: sender and peer, or the group's members. */
    fun audience(m: Message): Set<String> =
        m.groupId?.let { groups[it]?.members.orEmpty() + m.senderId } ?: setOf(m.senderId, m.toUserId)

    /** MessageDto as [viewer] receives it. */
    fun messageJson(m: Message, viewer: String): Map<String, Any?> {
        val sender = accounts.users[m.senderId]
        return mapOf(
            "seq" to m.seq, "msgId" to m.msgId, "clientMsgId" to m.clientMsgId,
            "conversationId" to conversationId(m, viewer), "conversationType" to if (m.groupId != null) "group" else "single",
            "senderId" to m.senderId, "senderNickname" to sender?.nickname.orEmpty(), "senderAvatar" to sender?.avatarKey,
            "contentType" to m.contentType, "text" to m.text?.takeUnless { m.recalled }, "attachment" to m.attachment,
            "replyToSeq" to m.replyToSeq, "recalled" to m.recalled, "createdAt" to m.createdAt,
        )
    }

    /** Messages [viewer] sees, in seq order, without those of conversations it deleted. */
    fun visible(viewer: String) = messages.filter {
        viewer in audience(it) && it.seq > (deletedUpTo[viewer to conversationId(it, viewer)] ?: 0L)
    }

    private fun unread(viewer: String, convId: String, list: List<Message>): Int {
        val read = readUpTo[viewer to convId] ?: 0L
        return list.count { it.senderId != viewer && it.seq > read }
    }

    /** ConversationDto items of [viewer], newest first, changed after [updatedAfter]. */
    fun conversations(viewer: String, updatedAfter: Long?, limit: Int): Map<String, Any> {
        val all = visible(viewer).groupBy { conversationId(it, viewer) }.map { (convId, list) ->
            val last = list.last()
            val peer = accounts.users[convId.removePrefix("u:")]
            val group = last.groupId?.let { groups[it] }
            mapOf(
                "convId" to convId, "type" to if (group != null) "group" else "single", "peerId" to peer?.id,
                "groupId" to group?.id, "title" to (group?.name ?: peer?.nickname ?: convId),
                "avatarKey" to (group?.avatarKey ?: peer?.avatarKey),
                "lastMsgText" to (last.text?.takeUnless { last.recalled } ?: PLACEHOLDERS[last.contentType] ?: "[消息]"),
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
            val before = readUpTo[conn.userId to convId] ?: 0L
            readUpTo[conn.userId to convId] = maxOf(upTo, before)
            // Each sender learns which of its messages the reader has newly read, in its own view.
            visible(conn.userId)
                .filter { conversationId(it, conn.userId) == convId && it.senderId != conn.userId && it.seq in before + 1..upTo }
                .groupBy { it.senderId }
                .forEach { (sender, read) ->
                    hub.push(sender, "receipt", mapOf(
                        "conversationId" to conversationId(read.first(), sender), "type" to "read",
                        "msgSeqs" to read.map { it.seq }, "byUserId" to conn.userId,
                    ))
                }
        }
    }

    private companion object {
        val PLACEHOLDERS = mapOf("image" to "[图片]", "voice" to "[语音]", "video" to "[视频]", "file" to "[文件]")
    }
}
