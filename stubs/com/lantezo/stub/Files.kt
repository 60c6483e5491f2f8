// Stand-in for the LanteZo chat server, used by the tests and the start: uploads (POST /api/uploads,
// multipart field `file`, query `type`) and downloads (GET /files/{key}, no auth).
package com.lantezo.stub

import java.io.ByteArrayInputStream
import java.security.SecureRandom
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** Uploaded files by key. */
class FileStore {
    /** One stored upload. */
    class Stored(val key: String, val name: String, val mime: String, val bytes: ByteArray, val ownerId: String)

    /** Files by their opaque, slash-free key. */
    val files = HashMap<String, Stored>()
    private val random = SecureRandom()

    /** Stores [bytes] under a new key. */
    fun put(name: String, mime: String, bytes: ByteArray, ownerId: String): Stored {
        val key = ByteArray(12).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        return Stored(key, name, mime, bytes, ownerId).also { files[key] = it }
    }
}

/** Stores the multipart part `file` of [c] for its caller: 413/5002 over 10 MB (64 MB for a video). */
fun FileStore.receive(c: Call, type: String): FileStore.Stored {
    val owner = c.session.userId
    val boundary = c.request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
        ?: throw StubError(400, "1001", "需要 multipart/form-data")
    val reader = MultipartReader(c.request.body, boundary)
    var stored: FileStore.Stored? = null
    while (stored == null) {
        val part = reader.nextPart() ?: throw StubError(400, "1001", "缺少 file 字段")
        val disposition = part.headers["Content-Disposition"].orEmpty()
        if (Regex("""\bname="file"""").containsMatchIn(disposition)) {
            val bytes = part.body.readByteArray()
            val limit = if (type == "video") 64L shl 20 else 10L shl 20
            if (bytes.size > limit) throw StubError(413, "5002", "文件过大")
            val name = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: "file"
            val mime = part.headers["Content-Type"] ?: "application/octet-stream"
            stored = put(name, mime, bytes, owner)
        }
    }
    return stored
}

/** Registers the upload and download routes. */
fun fileRoutes(router: Router, store: FileStore) {
    router.add("POST", "/api/uploads") { c ->
        val type = c.query("type") ?: "file"
        val stored = store.receive(c, type)
        val image = if (type == "image") runCatching { ImageIO.read(ByteArrayInputStream(stored.bytes)) }.getOrNull() else null
        mapOf(
            "key" to stored.key, "name" to stored.name, "mime" to stored.mime, "size" to stored.bytes.size,
            "width" to image?.width, "height" to image?.height,
        )
    }
    router.add("GET", "/files/{key}") { c ->
        val f = store.files[c.params["key"]] ?: throw StubError(404, "1005", "文件不存在")
        MockResponse().setHeader("Content-Type", f.mime).setBody(Buffer().write(f.bytes))
    }
}
