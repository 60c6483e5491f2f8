/*
 * A pending post attachment is a sealed choice: a local image Uri or a prepared VideoDraft.
 */
package com.lantezo.app.ui.feature.moments

import android.net.Uri

import com.lantezo.app.ui.feature.media.VideoDraft

/** 发布面板待发媒体 —— 图（本地 Uri）或视频（[VideoDraft]）。 */
sealed interface MomentMediaDraft {
    data class Image(val uri: Uri) : MomentMediaDraft
    data class Video(val draft: VideoDraft) : MomentMediaDraft
}
