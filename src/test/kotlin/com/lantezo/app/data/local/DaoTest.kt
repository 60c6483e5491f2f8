package com.lantezo.app.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.lantezo.app.data.local.db.AppDatabase
import com.lantezo.app.data.local.entity.FriendRequestEntity
import com.lantezo.app.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The DAO queries against their entities' columns, on Room's real SQLite. */
@RunWith(RobolectricTestRunner::class)
class DaoTest {

    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries()
        .build()

    @After
    fun close() = db.close()

    private fun message(clientMsgId: String, isSelf: Boolean) = MessageEntity(
        msgId = MessageEntity.LOCAL_MSG_PREFIX + clientMsgId,
        ownerId = "me",
        clientMsgId = clientMsgId,
        convId = "u:bob",
        senderId = if (isSelf) "me" else "bob",
        contentType = MessageEntity.CONTENT_TYPE_TEXT,
        text = clientMsgId,
        isSelf = isSelf,
        createdAt = 1L,
    )

    @Test
    fun messageStatusFollowsAckReceiptAndFailure() = runBlocking {
        val dao = db.messageDao()
        dao.insertIgnore(message("a", isSelf = true))
        dao.insertIgnore(message("b", isSelf = false))
        dao.insertIgnore(message("c", isSelf = true))
        dao.markSent("me", "a", msgId = "m10", seq = 10, serverTs = 99)
        dao.markSent("me", "b", msgId = "m11", seq = 11, serverTs = 99)
        dao.markFailed("me", "c")

        dao.markReceipt("me", "u:bob", "me", listOf(10L, 11L), MessageEntity.STATUS_READ)
        // A later "delivered" receipt must not take a read message back.
        dao.markReceipt("me", "u:bob", "me", listOf(10L), MessageEntity.STATUS_DELIVERED)

        assertEquals(MessageEntity.STATUS_READ, dao.findByClientMsgId("me", "a")!!.status)
        assertEquals(99L, dao.findByClientMsgId("me", "a")!!.serverTs)
        assertEquals(MessageEntity.STATUS_SENT, dao.findByClientMsgId("me", "b")!!.status)
        assertEquals(MessageEntity.STATUS_FAILED, dao.findByClientMsgId("me", "c")!!.status)
        assertEquals(11L, dao.lastSeq("me"))

        dao.markRecalled("me", "u:bob", 10, "recalled")
        val recalled = dao.findByClientMsgId("me", "a")!!
        assertEquals(true, recalled.recalled)
        assertEquals("recalled", recalled.plaintextHint)
    }

    @Test
    fun unsentMessagesAreNewestAndAckedOnesAreNotRepeatedByHistory() = runBlocking {
        val dao = db.messageDao()
        dao.insertIgnore(message("a", isSelf = true))
        dao.insertIgnore(message("old", isSelf = false).copy(msgId = "m5", seq = 5))
        assertEquals(listOf("a", "old"), dao.observePaged("me", "u:bob", 10).first().map { it.clientMsgId })

        dao.markSent("me", "a", msgId = "m10", seq = 10, serverTs = 99)
        // The server's copy of the acked message, as history brings it, is the same row.
        assertEquals(listOf(-1L), dao.insertAllIgnore(listOf(message("a", isSelf = true).copy(msgId = "m10", seq = 10))))
        assertEquals(listOf(10L, 5L), dao.observePaged("me", "u:bob", 10).first().map { it.seq })
    }

    @Test
    fun friendRequestsSplitByDirection() = runBlocking {
        val dao = db.friendRequestDao()
        dao.upsertAll(
            listOf(
                FriendRequestEntity("r1", "me", "ann", "Ann", null, direction = FriendRequestEntity.DIRECTION_INCOMING),
                FriendRequestEntity("r2", "me", "bob", "Bob", null, direction = FriendRequestEntity.DIRECTION_OUTGOING),
                FriendRequestEntity("r3", "other", "cat", "Cat", null, direction = FriendRequestEntity.DIRECTION_INCOMING),
            )
        )
        assertEquals(listOf("r1"), dao.observeIncoming("me").first().map { it.id })
        assertEquals(listOf("r2"), dao.observeOutgoing("me").first().map { it.id })
        assertEquals(1, dao.observeIncomingCount("me").first())
        dao.updateStatus("r1", FriendRequestEntity.STATUS_ACCEPTED)
        assertEquals(0, dao.observeIncomingCount("me").first())
    }
}
