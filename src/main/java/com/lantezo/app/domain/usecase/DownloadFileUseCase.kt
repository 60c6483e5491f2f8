/*
 * Downloads a URL into a local file with a blocking HttpURLConnection on the IO dispatcher and
 * reports the outcome as an ApiResult.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.common.ErrorCode
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 下载远程文件到指定 File。
 *
 * 非 2xx 响应或异常时返回 LOCAL_NETWORK 失败。
 */
class DownloadFileUseCase {
    /**
     * Any exception from connecting, reading or writing reaches getOrElse and becomes a NETWORK
     * failure that carries the throwable.
     */
    suspend operator fun invoke(url: String, dest: File): ApiResult<File> = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 20_000
                requestMethod = "GET"
            }
            conn.connect()
            val code = conn.responseCode
            // Non-2xx codes return early, before the destination is touched, so no file is
            // written. For example, a 404 becomes a failure whose message names the code.
            if (code !in 200..299) {
                conn.disconnect()
                return@runCatching ApiResult.Failure(ErrorCode.NETWORK, "下载失败 HTTP $code")
            }
            // Creates missing parent directories. An existing destination file is overwritten.
            dest.parentFile?.let { if (!it.exists()) it.mkdirs() }
            conn.inputStream.use { input ->
                dest.outputStream().use { out -> input.copyTo(out) }
            }
            conn.disconnect()
            ApiResult.Success(dest)
        }.getOrElse { ApiResult.Failure(ErrorCode.NETWORK, it.message ?: "", it) }
    }
}
