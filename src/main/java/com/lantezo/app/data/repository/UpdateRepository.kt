/*
 * Compares the server's latest version with this build's version code, and streams an APK from a
 * URL into a fixed file under a given directory while reporting percent progress. Network, HTTP,
 * empty-body and write failures come back as failure results instead of exceptions. downloadApk
 * runs on the IO dispatcher and closes the response on each failure and in a finally around the
 * copy.
 */
package com.lantezo.app.data.repository

import com.lantezo.app.BuildConfig
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.common.ErrorCode
import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.remote.HttpClient
import com.lantezo.app.data.remote.UpdateApi
import com.lantezo.app.data.remote.model.UpdateCheckResult
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 应用更新仓库：检查版本 + 下载 APK。
 */
class UpdateRepository(
    private val api: UpdateApi,
    private val http: HttpClient,
) {
    /** 当前 APP 版本码，服务端版本码大于它时提示更新。 */
    private val currentVersionCode: Int = BuildConfig.VERSION_CODE

    suspend fun checkVersion(): UpdateCheckResult {
        return when (val r = api.checkVersion()) {
            is ApiResult.Success -> {
                val latest = r.data
                // A null payload and an equal or lower server version both give NoUpdate; for
                // example, server 12 against build 11 gives Available.
                if (latest != null && latest.versionCode > currentVersionCode) UpdateCheckResult.Available(latest)
                else UpdateCheckResult.NoUpdate
            }
            is ApiResult.Failure -> UpdateCheckResult.Error(r.code, r.message)
        }
    }

    /**
     * 下载 APK 到指定目录，并回调进度（0..100）。
     */
    suspend fun downloadApk(
        url: String,
        destDir: File,
        onProgress: (Int) -> Unit,
    ): ApiResult<File> = withContext(Dispatchers.IO) {
        // Any URL starting with "http" in any case is used as is; a relative path is joined to the
        // base URL, with a leading slash added when missing, so "apk/x.apk" becomes base +
        // "/apk/x.apk".
        val fullUrl = if (url.startsWith("http", ignoreCase = true)) url
        else "${http.baseUrl}${if (url.startsWith("/")) url else "/$url"}"

        val req = Request.Builder().url(fullUrl).get().build()
        val resp = try {
            http.uploadClient.newCall(req).execute()
        } catch (e: IOException) {
            Logger.w(TAG, "下载 APK 网络异常", e)
            return@withContext ApiResult.failure(ErrorCode.NETWORK, "下载失败，请检查网络", e)
        }
        if (!resp.isSuccessful) {
            resp.close()
            return@withContext ApiResult.failure(ErrorCode.INTERNAL, "下载失败 HTTP ${resp.code}")
        }
        val body = resp.body ?: run {
            resp.close()
            return@withContext ApiResult.failure(ErrorCode.PARSE, "响应为空")
        }

        destDir.mkdirs()
        // The file name is fixed, so each download writes over the previous APK.
        val outFile = File(destDir, APK_FILE_NAME)
        val total = body.contentLength()
        try {
            FileOutputStream(outFile).use { out ->
                val source = body.source()
                val buffer = ByteArray(BUFFER_SIZE)
                var downloaded = 0L
                while (true) {
                    val read = source.read(buffer)
                    if (read == -1) break
                    // A cancelled download (the user chose "later") stops here, before this chunk
                    // is written or reported.
                    ensureActive()
                    out.write(buffer, 0, read)
                    downloaded += read
                    // When the length is unknown (-1) or zero, no partial progress is sent.
                    // Otherwise integer division truncates: 4096 of 10000 bytes reports 40.
                    if (total > 0) {
                        val progress = (downloaded * 100 / total).toInt()
                        onProgress(progress)
                    }
                }
            }
        } catch (e: IOException) {
            Logger.w(TAG, "写入 APK 失败", e)
            return@withContext ApiResult.failure(ErrorCode.UNKNOWN, "保存失败", e)
        } finally {
            resp.close()
        }
        // Sent on success even when no partial progress was possible, so callers still see
        // completion.
        onProgress(100)
        ApiResult.Success(outFile)
    }

    companion object {
        private const val TAG = "UpdateRepo"
        private const val APK_FILE_NAME = "lantezo_update.apk"
        private const val BUFFER_SIZE = 8 * 1024
    }
}
