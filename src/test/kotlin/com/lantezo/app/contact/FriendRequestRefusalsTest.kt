package com.lantezo.app.contact

import com.lantezo.app.Peer
import com.lantezo.app.account.startStubForApp
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A friend request the server refuses reaches the app as its code: oneself, a friend, a pair already pending. */
@RunWith(RobolectricTestRunner::class)
class FriendRequestRefusalsTest {

    @Test
    fun refusedRequestsKeepTheirCodes() = runBlocking {
        val stub = startStubForApp()
        val me = signUp("yara", "Yara")
        val friend = Peer(stub.baseUrl, "zoe", "Zoe")
        AppContainer.acceptFriendRequestUseCase(friend.requestFriend(me))
        val asker = Peer(stub.baseUrl, "abel", "Abel")
        asker.requestFriend(me)

        fun code(userId: String) = runBlocking { (AppContainer.sendFriendRequestUseCase(userId, "") as ApiResult.Failure).code }
        assertEquals(listOf("3004", "3001", "3002"), listOf(me, friend.userId, asker.userId).map(::code))
        stub.shutdown()
    }
}
