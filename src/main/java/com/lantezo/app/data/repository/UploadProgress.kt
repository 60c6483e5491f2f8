package com.lantezo.app.data.repository

/** 文件上传进度。 */
data class UploadProgress(val percent: Int, val done: Boolean = false)
