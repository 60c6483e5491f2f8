/*
 * Within Bob's chat, the gallery picker is answered with a FileProvider Uri of a 40×30 JPEG, and
 * the input stream served for that Uri records whether it is opened on the main looper. The test
 * then checks that the upload reached Bob with those bytes and a width of 40. Next, the camera
 * item must start only the permission request; after CAMERA is granted, the capture intent is
 * answered once a 64×48 JPEG has been written to its EXTRA_OUTPUT file. The last wait requires the
 * two newest messages to be sent images.
 */
package com.lantezo.app.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.lantezo.app.R
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.domain.model.MessageContent
import com.lantezo.app.domain.model.MessageStatus
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Send an image picked from the gallery (read off the main thread), then a photo from the camera after the camera permission is granted. */
@RunWith(RobolectricTestRunner::class)
class SendImageTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun galleryImageAndCameraPhotoReachThePeer() {
        val stand = ChatStand()
        stand.inBobChat(compose) { activity ->

            val picked = jpeg(40, 30)
            // pickable writes the bytes to the cache and returns the app's FileProvider Uri for
            // them.
            val uri = pickable("cat.jpg", picked)
            // The picked image is read off the main thread.
            var readOnMain = false
            shadowOf(AppContainer.context.contentResolver).registerInputStreamSupplier(uri) {
                // Once true, the flag stays true, so a single read on the main looper fails the
                // assertFalse below.
                readOnMain = readOnMain || Looper.myLooper() == Looper.getMainLooper()
                picked.inputStream()
            }
            compose.more(R.string.chat_more_gallery)
            answer(activity, compose.nextLaunch(activity), Intent().setData(uri))
            // The pick is resolved off the main thread and sent from it, so the main looper runs meanwhile.
            compose.waitUntil(15_000) {
                compose.waitForIdle()
                messages(stand.bobChat).any { it.content is MessageContent.Image && it.status == MessageStatus.SENT }
            }
            // Bob receives the upload as a new_message frame whose attachment carries the stored
            // key and the image's width.
            val first = stand.bob.await("new_message") { it["contentType"].asString == "image" }
            assertFalse(readOnMain)
            val key = first["attachment"].asJsonObject["key"].asString
            assertArrayEquals(picked, stand.stub.withLock { stand.stub.files.files[key]!!.bytes })
            // The attachment reports the source width, which is 40 for the 40×30 picture.
            assertEquals(40, first["attachment"].asJsonObject["width"].asInt)

            // The camera waits for its permission; once granted, the capture starts by itself.
            compose.more(R.string.chat_more_camera, open = false)
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
            // The only activity started is the permission dialog and nothing is queued after it,
            // so the capture is not launched before the grant.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivityForResult.intent.action)
            assertNull(shadowOf(activity).peekNextStartedActivityForResult())
            // The permission is granted on the shadow before the callback, so the app's permission
            // check passes when the callback triggers the capture.
            shadowOf(AppContainer.context as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            val capture = compose.nextLaunch(activity)
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
            val photo = jpeg(64, 48)
            @Suppress("DEPRECATION")
            val target = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // The output Uri's path begins with /files/; stripping that prefix gives the file
            // under filesDir that the app will read, e.g. /files/a.jpg becomes filesDir/a.jpg.
            File(activity.filesDir, target.path!!.removePrefix("/files/")).writeBytes(photo)
            // No data is returned, because a capture given EXTRA_OUTPUT leaves the photo only in
            // that file.
            answer(activity, capture, null)
            // Requiring a higher seq than the first image skips the gallery image's frame.
            val second = stand.bob.await("new_message") { it["seq"].asLong > first["seq"].asLong && it["contentType"].asString == "image" }
            assertArrayEquals(photo, stand.stub.withLock { stand.stub.files.files[second["attachment"].asJsonObject["key"].asString]!!.bytes })

            compose.waitUntil(10_000) {
                messages(stand.bobChat).take(2).all { it.content is MessageContent.Image && it.status == MessageStatus.SENT }
            }
        }
    }
}
