/*
 * Prepares a picked video with VideoMeta.prepare, then either appends it to the shared draft list
 * or shows a toast naming why it was rejected.
 */
package com.lantezo.app.ui.feature.moments

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lantezo.app.ui.feature.media.VideoMeta
import com.lantezo.app.ui.feature.media.VideoResult
import com.lantezo.app.ui.glass.GlassToastState

/** 处理一次视频选择：经 [VideoMeta.prepare] 处理后入队或提示失败原因（沿用聊天页的提示文案）。 */
internal suspend fun handleVideoPick(
    context: Context,
    uri: Uri,
    media: SnapshotStateList<MomentMediaDraft>,
    toastState: GlassToastState,
) {
    // Only a Ready result grows the media list. TooLong, TooLarge and Failed each show their own
    // chat string resource and leave the list unchanged.
    when (val r = VideoMeta.prepare(context, uri)) {
        is VideoResult.Ready -> media.add(MomentMediaDraft.Video(r.draft))
        VideoResult.TooLong ->
            toastState.show(context.getString(com.lantezo.app.R.string.chat_video_too_long))
        VideoResult.TooLarge ->
            toastState.show(context.getString(com.lantezo.app.R.string.chat_video_too_large))
        VideoResult.Failed ->
            toastState.show(context.getString(com.lantezo.app.R.string.chat_video_failed))
    }
}
