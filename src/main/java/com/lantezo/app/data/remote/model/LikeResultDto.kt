/*
 * Gson model holding a single like count, keyed as likeCount.
 */
package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class LikeResultDto(
    @SerializedName("likeCount") val likeCount: Int
)
