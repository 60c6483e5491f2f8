package com.lantezo.app.contact

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.Peer
import com.lantezo.app.R
import com.lantezo.app.account.startStubForApp
import com.lantezo.app.core.di.AppContainer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Contacts: friends under the Pinyin initial of their names, my groups, and new friends with the pending count. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class ContactsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun friendsByInitialGroupsAndNewFriends() {
        val stub = startStubForApp()
        val me = signUp("mia", "Mia")
        val (zhang, li, wang, liu) = listOf("张伟", "李娜", "王芳", "刘洋").mapIndexed { i, name -> Peer(stub.baseUrl, "peer$i", name) }
        listOf(zhang, li, wang, liu).forEach { runBlocking { AppContainer.acceptFriendRequestUseCase(it.requestFriend(me)) } }
        wang.call("POST", "/api/groups", mapOf("name" to "周末爬山", "memberIds" to listOf(me)))
        Peer(stub.baseUrl, "carol", "Carol").requestFriend(me, "你好")

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.clickText(text(R.string.tab_contact))
            compose.waitForText("张伟")
            val order = listOf("L", "刘洋", "李娜", "W", "王芳", "Z", "张伟").map(::top)
            assertEquals(order.sorted(), order)
            compose.onNode(hasText(text(R.string.contact_my_groups))).assertExists()
            compose.onNode(hasText("周末爬山") and hasText(text(R.string.contact_group_member_count, 2))).assertExists()
            compose.onNode(hasText(text(R.string.contact_new_friends)) and hasText("1")).assertExists()
        }
        stub.shutdown()
    }
}
