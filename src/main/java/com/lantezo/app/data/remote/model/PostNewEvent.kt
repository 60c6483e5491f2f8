package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** 好友发布新动态的事件。 */
data class PostNewEvent(
    @SerializedName("post") val post: PostDto,
)
