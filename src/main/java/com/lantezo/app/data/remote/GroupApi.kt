/*
 * Wraps the group endpoints as suspend calls to HttpClient.call. Each passes one HTTP method, a
 * path built from the group id where needed, an empty query map and a Gson type for the ApiResult.
 * create, invite and update send a request body, while mine, detail and quit send null.
 */
package com.lantezo.app.data.remote

import com.google.gson.reflect.TypeToken
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.remote.model.GroupCreateDto
import com.lantezo.app.data.remote.model.GroupCreateReq
import com.lantezo.app.data.remote.model.GroupDetailDto
import com.lantezo.app.data.remote.model.GroupInviteDto
import com.lantezo.app.data.remote.model.GroupInviteReq
import com.lantezo.app.data.remote.model.GroupListDto
import com.lantezo.app.data.remote.model.GroupUpdateDto
import com.lantezo.app.data.remote.model.GroupUpdateReq
import com.lantezo.app.data.remote.model.OkData

class GroupApi(private val http: HttpClient) {
    suspend fun create(req: GroupCreateReq): ApiResult<GroupCreateDto> =
        http.call("POST", "/api/groups", emptyMap(), req, object : TypeToken<GroupCreateDto>() {}.type)

    suspend fun mine(): ApiResult<GroupListDto> =
        http.call("GET", "/api/groups/mine", emptyMap(), null, object : TypeToken<GroupListDto>() {}.type)

    suspend fun detail(groupId: String): ApiResult<GroupDetailDto> =
        http.call("GET", "/api/groups/$groupId", emptyMap(), null, object : TypeToken<GroupDetailDto>() {}.type)

    /**
     * invite posts to the group's members collection, the same path base that quit deletes from.
     */
    suspend fun invite(groupId: String, req: GroupInviteReq): ApiResult<GroupInviteDto> =
        http.call("POST", "/api/groups/$groupId/members", emptyMap(), req, object : TypeToken<GroupInviteDto>() {}.type)

    /**
     * quit removes the caller's own membership through the literal me segment instead of a user
     * id.
     */
    suspend fun quit(groupId: String): ApiResult<OkData> =
        http.call("DELETE", "/api/groups/$groupId/members/me", emptyMap(), null, object : TypeToken<OkData>() {}.type)

    /**
     * update is the only call in this file sent with PATCH, and its result decodes as
     * GroupUpdateDto rather than OkData.
     */
    suspend fun update(groupId: String, req: GroupUpdateReq): ApiResult<GroupUpdateDto> =
        http.call("PATCH", "/api/groups/$groupId", emptyMap(), req, object : TypeToken<GroupUpdateDto>() {}.type)
}
