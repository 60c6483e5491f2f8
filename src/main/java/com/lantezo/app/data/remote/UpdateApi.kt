/*
 * Fetches app version info from one GET endpoint that takes no query parameters.
 */
package com.lantezo.app.data.remote

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.remote.model.AppVersionDto

/** 版本检测 */
class UpdateApi(private val http: HttpClient) {
    suspend fun checkVersion(): ApiResult<AppVersionDto> = http.get("/api/app/version")
}
