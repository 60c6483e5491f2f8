package com.lantezo.app.contact

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.Peer
import com.lantezo.app.R
import com.lantezo.app.account.startStubForApp
import com.lantezo.app.core.di.AppContainer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Own profile from the Me tab: edit nickname and bio, change the avatar through the photo picker, delete the account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class OwnProfileTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun editChangeAvatarAndDeleteTheAccount() {
        val stub = startStubForApp()
        val me = signUp("wendy", "Wendy")
        val other = Peer(stub.baseUrl, "xena", "Xena")
        // The picker hands back a content URI of another app's file, here served by the app's FileProvider.
        val file = File(AppContainer.context.cacheDir, "picked.jpg").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val photo = FileProvider.getUriForFile(AppContainer.context, "${AppContainer.context.packageName}.fileprovider", file)
        // Robolectric can't open a provider's file descriptor on this JVM, so the URI's bytes are registered as its stream.
        shadowOf(AppContainer.context.contentResolver).registerInputStream(photo, file.inputStream())

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.clickText(text(R.string.tab_me))
            compose.waitForText(text(R.string.profile_username_fmt, "wendy"))
            compose.clickText(text(R.string.profile_edit))
            compose.waitFor(hasSetTextAction())
            compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("温蒂")
            compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("爱爬山")
            compose.clickText(text(R.string.action_save))
            compose.waitForText("爱爬山")
            compose.waitForText("温蒂")
            val seen = other.call("GET", "/api/users/$me")
            assertEquals("温蒂" to "爱爬山", seen["nickname"].asString to seen["bio"].asString)

            compose.clickText(text(R.string.profile_change_avatar))
            scenario.onActivity {
                val picker = shadowOf(it).nextStartedActivityForResult.intent
                shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))
            }
            compose.waitUntil(20_000) { compose.waitForIdle(); runBlocking { AppContainer.userRepository.cachedUser(me) }?.avatarKey != null }
            val key = runBlocking { AppContainer.userRepository.cachedUser(me) }!!.avatarKey
            assertEquals(key, other.call("GET", "/api/users/$me")["avatarKey"].asString)

            compose.clickText(text(R.string.profile_delete_account))
            compose.clickText(text(R.string.profile_delete_account_confirm))
            compose.waitForText(text(R.string.auth_login_submit))
        }
        assertFalse(AppContainer.sessionPrefs.isLoggedIn)
        assertTrue(runCatching { other.call("GET", "/api/users/$me") }.isFailure)
        stub.shutdown()
    }
}
