package com.lantezo.app.chat

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lantezo.app.R
import com.lantezo.app.core.di.AppContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A video's upload shows its stage and percent in the home banner, and the finished banner can be dismissed. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PickedVideoRetriever::class])
class UploadBannerTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun uploadProgressShowsInBannerUntilDismissed() {
        val stand = ChatStand()
        stand.inBobChat(compose) { activity ->
            compose.more(R.string.chat_more_video)
            val launch = compose.nextLaunch(activity)

            // While the server holds the cover's upload back, the banner shows the stage and its percent.
            stand.stub.withLock {
                answer(activity, launch, Intent().setData(pickable("clip.mp4", ByteArray(2048))))
                compose.waitUntil(10_000) { AppContainer.uploadHub.tasks.value.isNotEmpty() }
                compose.onNodeWithContentDescription("返回").performClick()
                compose.waitForText("视频：正在上传封面…")
                compose.waitForText("0%")
            }
            compose.waitForText("视频已发送")
            compose.onNodeWithText("关闭").performClick()
            assertTrue(compose.onAllNodesWithText("视频已发送").fetchSemanticsNodes().isEmpty())
            assertEquals(emptyList<Any>(), AppContainer.uploadHub.tasks.value)
            stand.bob.await("new_message") { it["contentType"].asString == "video" }
        }
    }
}
