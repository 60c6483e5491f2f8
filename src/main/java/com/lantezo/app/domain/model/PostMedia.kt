/*
 * One media item identified by type and key; thumbnail key, width, height and duration are
 * optional and default to null.
 */
package com.lantezo.app.domain.model

data class PostMedia(
    val type: String,
    val key: String,
    val thumbKey: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
)
