/*
 * Checks that a second login to the same account from another device ends the app's session.
 * ChatStand signs the app in as alice and home appears. A raw OkHttp login with a different
 * deviceId is then posted to the stub, and the app must fall back to the login screen with its
 * stored session cleared.
 */
package com.lantezo.app.account

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.R
import com.lantezo.app.chat.ChatStand
import com.lantezo.app.chat.text
import com.lantezo.app.contact.waitForText
import com.lantezo.app.core.di.AppContainer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Alice signs in on another device: the server kicks the app's socket, and the app returns to the login screen. */
@RunWith(RobolectricTestRunner::class)
class KickedTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun signingInElsewhereReturnsToLogin() {
        val stand = ChatStand()
        stand.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(text(R.string.conv_empty_title))
            // Same credentials as the app's account; only the deviceId differs.
            val body = """{"username":"alice","password":"secret-123","deviceId":"other-phone"}"""
            val login = Request.Builder().url("${stand.stub.baseUrl}/api/auth/login").post(body.toRequestBody("application/json".toMediaType()))
            // A fresh OkHttpClient, so this request goes through none of the app's own client
            // setup.
            OkHttpClient().newCall(login.build()).execute().use { assertTrue(it.isSuccessful) }
            // The login button's label showing again means the app has left home.
            compose.waitForText(text(R.string.auth_login_submit))
            assertFalse(AppContainer.sessionPrefs.isLoggedIn)
        }
        stand.stub.shutdown()
    }
}
