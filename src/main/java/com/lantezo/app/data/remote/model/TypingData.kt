package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** typing 帧 payload：开始 / 停止输入。 */
data class TypingData(
    @SerializedName("conversationId") val conversationId: String,
    @SerializedName("typing") val typing: Boolean,
)
