package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 某条动态被删除的事件。 */
data class PostDeletedEvent(
    @SerializedName("postId") val postId: String,
)
