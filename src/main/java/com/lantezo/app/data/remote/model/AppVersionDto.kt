package com.lantezo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * 版本升级检测 DTO。
 *
 * - [versionCode]：最新版的整数号
 * - [versionName]：用户友好的版本号
 * - [downloadUrl]：APK 下载地址，可为 null
 * - [changelog]：发布说明
 * - [forceUpdate]：是否强制升级
 * - [sizeBytes]、[sha256]：可选，方便客户端校验
 */
data class AppVersionDto(
    @SerializedName("versionCode") val versionCode: Int = 0,
    @SerializedName("versionName") val versionName: String = "",
    @SerializedName("downloadUrl") val downloadUrl: String? = null,
    @SerializedName("changelog") val changelog: String? = null,
    @SerializedName("forceUpdate") val forceUpdate: Boolean = false,
    @SerializedName("sizeBytes") val sizeBytes: Long = 0L,
    @SerializedName("sha256") val sha256: String? = null,
)
