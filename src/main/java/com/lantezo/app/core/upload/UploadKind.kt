package com.lantezo.app.core.upload

/** What a background upload is for. */
enum class UploadKind { CHAT_MEDIA, MOMENT_POST }
