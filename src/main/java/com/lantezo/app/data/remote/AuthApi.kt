/*
 * Wraps the authentication and health endpoints as suspend functions. Each one passes a fixed HTTP
 * method and path, an empty query map, an optional body and a Gson target type to HttpClient.call,
 * and returns its ApiResult unchanged. The class keeps no state besides the shared client, so the
 * calls have no required order.
 */
package com.lantezo.app.data.remote

import com.google.gson.reflect.TypeToken
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.remote.model.AuthResultDto
import com.lantezo.app.data.remote.model.HealthDto
import com.lantezo.app.data.remote.model.LoginReq
import com.lantezo.app.data.remote.model.LogoutReq
import com.lantezo.app.data.remote.model.OkData
import com.lantezo.app.data.remote.model.RefreshReq
import com.lantezo.app.data.remote.model.RegisterReq
import com.lantezo.app.data.remote.model.UserEnvelopeDto

class AuthApi(private val http: HttpClient) {
    suspend fun register(req: RegisterReq): ApiResult<AuthResultDto> =
        http.call("POST", "/api/auth/register", emptyMap(), req, object : TypeToken<AuthResultDto>() {}.type)

    suspend fun login(req: LoginReq): ApiResult<AuthResultDto> =
        http.call("POST", "/api/auth/login", emptyMap(), req, object : TypeToken<AuthResultDto>() {}.type)

    suspend fun refresh(refreshToken: String): ApiResult<AuthResultDto> =
        http.call("POST", "/api/auth/refresh", emptyMap(), RefreshReq(refreshToken), object : TypeToken<AuthResultDto>() {}.type)

    /**
     * deviceId defaults to null, but a LogoutReq is still built and sent as the body either way.
     */
    suspend fun logout(deviceId: String? = null): ApiResult<OkData> =
        http.call("POST", "/api/auth/logout", emptyMap(), LogoutReq(deviceId), object : TypeToken<OkData>() {}.type)

    suspend fun me(): ApiResult<UserEnvelopeDto> =
        http.call("GET", "/api/auth/me", emptyMap(), null, object : TypeToken<UserEnvelopeDto>() {}.type)

    suspend fun health(): ApiResult<HealthDto> =
        http.call("GET", "/health", emptyMap(), null, object : TypeToken<HealthDto>() {}.type)
}
