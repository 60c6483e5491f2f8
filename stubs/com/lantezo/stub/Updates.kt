// Stand-in for the LanteZo chat server, used by the tests and the start: the update check
// (GET /api/app/version) and the APK download it points at.
package com.lantezo.stub

import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** The app release the server offers; none until [publish] is called. */
class Updates {
    /** One published release and its APK bytes. */
    class Release(
        val versionCode: Int,
        val versionName: String,
        val forceUpdate: Boolean,
        val changelog: String?,
        val apk: ByteArray,
    ) {
        /** Where the APK is served, relative to the server's base. */
        val downloadPath: String get() = "/downloads/lantezo-$versionCode.apk"
    }

    /** The current release, or null when nothing is published. */
    var release: Release? = null
        private set

    /** How many times the app has asked for the version. */
    var checks = 0

    /** Bytes per second the APK is sent at (a slow link), or null for full speed. */
    var bytesPerSecond: Long? = null

    /** Publishes [apk] as version [versionCode]; it replaces any earlier release. */
    fun publish(versionCode: Int, versionName: String, forceUpdate: Boolean, apk: ByteArray, changelog: String? = null): Release =
        Release(versionCode, versionName, forceUpdate, changelog, apk).also { release = it }
}

/** Registers the version check and the APK download. */
fun updateRoutes(router: Router, updates: Updates) {
    router.add("GET", "/api/app/version") {
        updates.checks++
        val r = updates.release ?: throw StubError(404, "1005", "没有已发布的版本")
        mapOf(
            "versionCode" to r.versionCode, "versionName" to r.versionName, "downloadUrl" to r.downloadPath,
            "changelog" to r.changelog, "forceUpdate" to r.forceUpdate, "sizeBytes" to r.apk.size,
            "sha256" to MessageDigest.getInstance("SHA-256").digest(r.apk).joinToString("") { "%02x".format(it) },
        )
    }
    router.add("GET", "/downloads/{name}") { c ->
        val r = updates.release?.takeIf { it.downloadPath.endsWith("/" + c.params["name"]) }
            ?: throw StubError(404, "1005", "文件不存在")
        // The Buffer body sets Content-Length, which the app's progress is computed from.
        val response = MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(r.apk))
        updates.bytesPerSecond?.let { response.throttleBody(it / 10, 100, TimeUnit.MILLISECONDS) }
        response
    }
}
