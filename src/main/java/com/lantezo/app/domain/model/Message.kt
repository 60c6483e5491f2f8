/*
 * A readable chat message combining sender details, typed content and delivery state; its preview
 * getter maps each content kind to a short label and passes text through unchanged.
 */
package com.lantezo.app.domain.model

/**
 * UI / 领域模型 —— 可读消息。
 */
data class Message(
    val id: String,
    val seq: Long = 0,
    val clientMsgId: String = "",
    val convId: String,
    val senderId: String,
    val senderNickname: String = "",
    val senderAvatarKey: String? = null,
    val content: MessageContent,
    val status: MessageStatus = MessageStatus.SENDING,
    val isSelf: Boolean = false,
    val recalled: Boolean = false,
    val createdAt: Long = 0,
    val replyToSeq: Long? = null,
    /** 服务端时间戳 */
    val serverTs: Long = 0,
) {
    /**
     * A new message defaults to SENDING, so it stays pending until its status is replaced.
     */
    val isPending: Boolean get() = status == MessageStatus.SENDING
    /**
     * Pending and failed are exclusive, since each checks one status value.
     */
    val isFailed: Boolean get() = status == MessageStatus.FAILED

    /** 消息预览文案 */
    val preview: String get() = when (val c = content) {
        is MessageContent.Text -> c.text
        is MessageContent.Image -> "[图片]"
        is MessageContent.Voice -> "[语音]"
        is MessageContent.File -> "[文件] ${c.name}"
        is MessageContent.Video -> "[视频]"
    }
}
