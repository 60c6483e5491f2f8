/*
 * Calls the user endpoints over HttpClient: search, detail, profile update, avatar upload and
 * account deletion. Each method sets the HTTP method, path, query and body. It passes a TypeToken
 * so the response is decoded into the matching DTO and returns the ApiResult unchanged. The File
 * overload of uploadAvatar builds the multipart body and then calls the RequestBody overload,
 * which sends it with callUpload.
 */
package com.lantezo.app.data.remote

import com.google.gson.reflect.TypeToken
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.remote.model.AvatarUploadDto
import com.lantezo.app.data.remote.model.OkData
import com.lantezo.app.data.remote.model.PageDto
import com.lantezo.app.data.remote.model.SearchUserDto
import com.lantezo.app.data.remote.model.UpdateMeReq
import com.lantezo.app.data.remote.model.UserDetailDto
import com.lantezo.app.data.remote.model.UserDetailEnvelopeDto
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 用户搜索 / 详情 / 资料更新 / 头像上传 / 注销客户端。
 */
class UserApi(
    private val http: HttpClient,
) {

    /**
     * limit is turned into a string because the query map holds strings only; by default at most
     * 20 results are asked for.
     */
    suspend fun search(q: String, limit: Int = 20): ApiResult<PageDto<SearchUserDto>> =
        http.call(
            method = "GET",
            path = "/api/users/search",
            query = mapOf("q" to q, "limit" to limit.toString()),
            body = null,
            type = object : TypeToken<PageDto<SearchUserDto>>() {}.type,
        )

    /**
     * userId becomes the last path segment, and the body stays null for this GET.
     */
    suspend fun detail(userId: String): ApiResult<UserDetailDto> =
        http.call<UserDetailDto>(
            method = "GET",
            path = "/api/users/$userId",
            query = emptyMap(),
            body = null,
            type = object : TypeToken<UserDetailDto>() {}.type,
        )

    /** 更新自身资料。 */
    suspend fun updateMe(req: UpdateMeReq): ApiResult<UserDetailEnvelopeDto> =
        http.call<UserDetailEnvelopeDto>(
            method = "PATCH",
            path = "/api/users/me",
            query = emptyMap(),
            body = req,
            type = object : TypeToken<UserDetailEnvelopeDto>() {}.type,
        )

    /** 用户头像上传（multipart）。 */
    suspend fun uploadAvatar(body: RequestBody): ApiResult<AvatarUploadDto> =
        http.callUpload<AvatarUploadDto>(
            path = "/api/users/avatar",
            body = body,
            type = object : TypeToken<AvatarUploadDto>() {}.type,
        )

    /** 文件上传的便捷封装。 */
    suspend fun uploadAvatar(file: File, mime: String): ApiResult<AvatarUploadDto> {
        // The file goes under the form field "file" with its own name; there is no existence check
        // and no progress callback.
        val body: RequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                file.name,
                file.asRequestBody(mime.toMediaTypeOrNull()),
            )
            .build()
        // Both overloads end up at /api/users/avatar through this single call.
        return uploadAvatar(body)
    }

    /**
     * 删除当前用户。
     */
    suspend fun deleteAccount(): ApiResult<OkData> =
        http.call<OkData>(
            method = "DELETE",
            path = "/api/users/me",
            query = emptyMap(),
            body = null,
            type = object : TypeToken<OkData>() {}.type,
        )
}
