/*
 * Maps the friend-list and friend-request endpoints onto HttpClient.call, passing method, path,
 * query parameters, body and the Gson type to decode, and returns the ApiResult as is. Only
 * requests sends a query parameter and only createRequest sends a body; the other calls pass an
 * empty map and null.
 */
package com.lantezo.app.data.remote

import com.google.gson.reflect.TypeToken
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.remote.model.FriendListDto
import com.lantezo.app.data.remote.model.FriendRequestAcceptDto
import com.lantezo.app.data.remote.model.FriendRequestCreateDto
import com.lantezo.app.data.remote.model.FriendRequestCreateReq
import com.lantezo.app.data.remote.model.FriendRequestListDto
import com.lantezo.app.data.remote.model.OkData

class FriendApi(private val http: HttpClient) {
    suspend fun list(): ApiResult<FriendListDto> =
        http.call("GET", "/api/friends", emptyMap(), null, object : TypeToken<FriendListDto>() {}.type)

    suspend fun delete(userId: String): ApiResult<OkData> =
        http.call("DELETE", "/api/friends/$userId", emptyMap(), null, object : TypeToken<OkData>() {}.type)

    suspend fun createRequest(req: FriendRequestCreateReq): ApiResult<FriendRequestCreateDto> =
        http.call("POST", "/api/friend-requests", emptyMap(), req, object : TypeToken<FriendRequestCreateDto>() {}.type)

    /**
     * direction goes into the query string unchecked, so any string is sent; DIRECTION_IN and
     * DIRECTION_OUT below hold the two values this class names.
     */
    suspend fun requests(direction: String): ApiResult<FriendRequestListDto> =
        http.call(
            "GET", "/api/friend-requests",
            mapOf("direction" to direction),
            null,
            object : TypeToken<FriendRequestListDto>() {}.type
        )

    suspend fun accept(requestId: String): ApiResult<FriendRequestAcceptDto> =
        http.call("POST", "/api/friend-requests/$requestId/accept", emptyMap(), null, object : TypeToken<FriendRequestAcceptDto>() {}.type)

    suspend fun reject(requestId: String): ApiResult<OkData> =
        http.call("POST", "/api/friend-requests/$requestId/reject", emptyMap(), null, object : TypeToken<OkData>() {}.type)

    companion object {
        const val DIRECTION_IN = "in"
        const val DIRECTION_OUT = "out"
    }
}
