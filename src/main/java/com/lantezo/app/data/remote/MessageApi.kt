/*
 * Calls the conversation and message endpoints used for offline catch-up, building each path and
 * query map and handing it to the shared HttpClient, which returns an ApiResult.
 */
package com.lantezo.app.data.remote

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.data.remote.model.ConversationListDto
import com.lantezo.app.data.remote.model.MessageHistoryDto
import com.lantezo.app.data.remote.model.OkData

/** 离线补偿接口 */
class MessageApi(private val http: HttpClient) {

    suspend fun conversations(updatedAfter: Long? = null, limit: Int = 50): ApiResult<ConversationListDto> {
        val q = mutableMapOf("limit" to limit.toString())
        // updatedAfter is sent only when it is non-null and above zero, so null or 0 with the
        // default limit sends just limit=50.
        if (updatedAfter != null && updatedAfter > 0) q["updatedAfter"] = updatedAfter.toString()
        return http.get("/api/conversations", q)
    }

    suspend fun history(convId: String, beforeSeq: Long? = null, limit: Int = 20): ApiResult<MessageHistoryDto> {
        val q = mutableMapOf("limit" to limit.toString())
        // beforeSeq follows the same rule: a null or non-positive value sends only limit.
        if (beforeSeq != null && beforeSeq > 0) q["beforeSeq"] = beforeSeq.toString()
        return http.get("/api/conversations/${convId.encode()}/messages", q)
    }

    suspend fun recall(seq: Long): ApiResult<OkData> = http.post("/api/messages/$seq/recall")

    suspend fun deleteConversation(convId: String): ApiResult<OkData> =
        http.delete("/api/conversations/${convId.encode()}")

    /**
     * Replaces only spaces with %20, and every other character of convId goes into the path as is.
     */
    private fun String.encode(): String = replace(" ", "%20")
}
