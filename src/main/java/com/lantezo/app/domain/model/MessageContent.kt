/*
 * Models a message body as a closed set of variants, so a when over it can be exhaustive.
 */
package com.lantezo.app.domain.model

import com.lantezo.app.data.local.model.MessageAttachment

sealed interface MessageContent {
    data class Text(val text: String) : MessageContent
    data class Image(val attachment: MessageAttachment) : MessageContent
    /**
     * Video and Voice add a duration in milliseconds beside the attachment, while File adds a name
     * instead.
     */
    data class Video(val attachment: MessageAttachment, val durationMs: Long) : MessageContent
    data class Voice(val attachment: MessageAttachment, val durationMs: Long) : MessageContent
    data class File(val attachment: MessageAttachment, val name: String) : MessageContent
}
