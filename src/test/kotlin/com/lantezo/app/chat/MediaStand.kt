package com.lantezo.app.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lantezo.app.MainActivity
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.util.FileUtil
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/**
 * Signs Alice in, lets Bob say "hi", starts the app and opens his chat from the list; [block] gets
 * the activity, and the stand-in stops afterwards.
 */
fun ChatStand.inBobChat(compose: ComposeTestRule, block: (Activity) -> Unit) {
    signIn()
    bob.sendText(me, "hi")
    ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        compose.waitForText("hi")
        compose.onNodeWithText("Bob").performClick()
        block(activity)
    }
    stub.shutdown()
}

/** A JPEG of [w]×[h] pixels, as a camera or gallery holds one. */
fun jpeg(w: Int = 40, h: Int = 30): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

/**
 * [bytes] as a picker hands them over: a content:// Uri (the app's FileProvider) of a file named [name].
 * Its stream is served straight from the file: Robolectric's file descriptors can't be closed on this JVM.
 */
fun pickable(name: String, bytes: ByteArray): Uri {
    val file = File(AppContainer.context.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    return FileUtil.uriForFile(AppContainer.context, file)
        .also { shadowOf(AppContainer.context.contentResolver).registerInputStreamSupplier(it) { file.inputStream() } }
}

/** Taps "+" (if [open]) and then the "+" panel's item [labelRes]. */
fun ComposeTestRule.more(labelRes: Int, open: Boolean = true) {
    if (open) onNodeWithContentDescription("more-actions").performClick()
    onNodeWithContentDescription(text(labelRes)).performClick()
}

/** Waits for the next activity [activity] starts for a result (picker, camera). */
fun ComposeTestRule.nextLaunch(activity: Activity): ShadowActivity.IntentForResult {
    var next: ShadowActivity.IntentForResult? = null
    waitUntil(10_000) { next = shadowOf(activity).nextStartedActivityForResult; next != null }
    return next!!
}

/** Answers [launch] the way the device's picker or camera would: OK with [data]. */
fun answer(activity: Activity, launch: ShadowActivity.IntentForResult, data: Intent?) =
    shadowOf(activity).receiveResult(launch.intent, Activity.RESULT_OK, data)
