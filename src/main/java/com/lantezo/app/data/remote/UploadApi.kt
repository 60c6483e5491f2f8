/*
 * Uploads a local file as a multipart form to /api/uploads and can report upload progress as whole
 * percentages. upload checks that the file exists and wraps its body in CountingRequestBody. It
 * places that body under the form field "file", adds the type query and optionally retain=1, then
 * hands everything to http.callUpload. While the request is written, CountingRequestBody sends the
 * file bytes through CountingSink, which adds up the bytes and calls onProgress only when the
 * percentage changes.
 */
package com.lantezo.app.data.remote

import com.google.gson.reflect.TypeToken
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.common.ErrorCode
import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.remote.model.UploadResultDto
import java.io.File
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

/**
 * 文件上传客户端：
 * - POST /api/uploads（multipart/form-data，字段名 `file`，查询参数 `type`，可选 `retain`）。
 *
 * 上传时使用 [CountingRequestBody] 把 [okhttp3.RequestBody.writeTo] 中累计写入
 * 的字节数换算成 0..100 的整数进度。
 */
class UploadApi(
    private val http: HttpClient,
) {

    /**
     * TYPE_* are the accepted values of the type query; the private keys and RETAIN_ON build that
     * query map.
     */
    companion object {
        const val TYPE_IMAGE = "image"
        const val TYPE_VOICE = "voice"
        const val TYPE_FILE = "file"
        const val TYPE_VIDEO = "video"

        private const val QUERY_TYPE = "type"
        private const val QUERY_RETAIN = "retain"
        private const val RETAIN_ON = "1"
    }

    /**
     * 上传 multipart/form-data 文件。
     *
     * @param type  [TYPE_IMAGE] / [TYPE_VOICE] / [TYPE_FILE] / [TYPE_VIDEO]。
     * @param original true 时附带 `retain=1` 查询参数。
     * @param onProgress 0..100 的整数百分比回调。
     */
    suspend fun upload(
        type: String,
        file: File,
        mime: String,
        original: Boolean = false,
        onProgress: ((Int) -> Unit)? = null,
    ): ApiResult<UploadResultDto> {
        // A missing path or a directory returns INVALID_PARAM at once, with no network call.
        if (!file.exists() || !file.isFile) {
            Logger.w("UploadApi", "文件不存在: ${file.name}")
            return ApiResult.Failure(ErrorCode.INVALID_PARAM, "文件不存在")
        }
        // If mime cannot be parsed, the part is sent with no content type.
        val rawBody = file.asRequestBody(mime.toMediaTypeOrNull())
        // The body is wrapped even when onProgress is null; writeTo then just passes the bytes
        // through.
        val body = CountingRequestBody(rawBody, onProgress)
        val multipart: RequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, body)
            .build()
        val query = if (original) {
            mapOf(QUERY_TYPE to type, QUERY_RETAIN to RETAIN_ON)
        } else {
            mapOf(QUERY_TYPE to type)
        }
        // The anonymous TypeToken keeps the generic result type at runtime for decoding.
        return http.callUpload<UploadResultDto>(
            path = "/api/uploads",
            query = query,
            body = multipart,
            type = object : TypeToken<UploadResultDto>() {}.type,
        )
    }

    /**
     * 包装请求体以报告写入进度：累积 [writeTo] 中的字节写入量，输出介于 0..100 之间
     * 的整数百分比点。不会重复上报同一百分比点。
     */
    private class CountingRequestBody(
        private val delegate: RequestBody,
        private val onProgress: ((Int) -> Unit)?,
    ) : RequestBody() {
        override fun contentType(): MediaType? = delegate.contentType()
        override fun contentLength(): Long = delegate.contentLength()

        override fun writeTo(sink: BufferedSink) {
            val total = contentLength()
            // A length of 0 (empty file) or -1 (unknown) would give no usable percentage and could
            // divide by zero, so progress is skipped.
            if (onProgress == null || total <= 0L) {
                delegate.writeTo(sink)
                return
            }
            val countingSink = CountingSink(sink, total, onProgress)
            // A fresh CountingSink on each writeTo restarts the count if the body is written
            // again.
            val buffered = countingSink.buffer()
            delegate.writeTo(buffered)
            // Flush, not close, pushes the last buffered bytes through counting so the final 100
            // is reported, while the caller's sink stays open.
            buffered.flush()
        }

        /** 包装下游 sink；累加字节后计算上传百分比点，去重后回调。 */
        private class CountingSink(
            delegate: Sink,
            private val totalBytes: Long,
            private val onProgress: (Int) -> Unit,
        ) : ForwardingSink(delegate) {
            private var sentBytes: Long = 0L
            /**
             * Starting at -1 means the first write always reports, even 0.
             */
            private var lastPercent: Int = -1
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                sentBytes += byteCount
                // Integer division rounds down, e.g. 1500 of 2000 bytes gives 150000/2000 = 75,
                // and coerceIn caps the value at 100 if more bytes arrive than declared.
                val percent = ((sentBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
                if (percent != lastPercent) {
                    lastPercent = percent
                    onProgress(percent)
                }
            }
        }
    }
}
