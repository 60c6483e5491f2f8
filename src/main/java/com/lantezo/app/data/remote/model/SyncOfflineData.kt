package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** sync_offline 命令 payload。 */
data class SyncOfflineData(
    @SerializedName("sinceSeq") val sinceSeq: Long,
    @SerializedName("limit") val limit: Int,
)
