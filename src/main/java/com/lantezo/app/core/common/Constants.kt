/*
 * Gathers the app's shared fixed values in nested objects by concern: protocol paths, network
 * timing, UI timing, input limits, paging, media handling and storage keys. Every member is a
 * compile-time const, so each value is inlined where it is used, and a change only takes effect in
 * code that is recompiled.
 */
package com.lantezo.app.core.common

/**
 * 全局常量。所有跨请求 / 跨存储共享的魔术值统一收口于此，
 * 避免散落在各处造成不一致。
 */
object Constants {

    object Protocol {
        const val VERSION = 1
        const val API_PATH = "api"
        const val FILE_PATH = "files"
        /**
         * WebSocket 路径常量，由 [com.lantezo.app.core.config.ServerConfig] 拼装具体 ws 地址时使用，
         * 避免硬编码散落。
         */
        const val WS_PATH = "ws"
        /**
         * 256 * 1024 is 262,144 bytes per frame.
         */
        const val MAX_FRAME_BYTES = 256 * 1024 // WS 单帧上限
    }

    object Net {
        // Ktor / WebSocket 超时
        const val CONNECT_TIMEOUT_MS = 15_000L
        const val READ_TIMEOUT_MS = 20_000L
        const val WRITE_TIMEOUT_MS = 20_000L

        // 心跳
        const val WS_PING_INTERVAL_MS = 20_000L   // 本端 ping 间隔
        /**
         * With the 25,000 ms business heartbeat below, this 60,000 ms threshold spans two full
         * intervals plus 10,000 ms, so a single late beat stays under it.
         */
        const val HEARTBEAT_TIMEOUT_MS = 60_000L  // 心跳超时阈值
        const val HEARTBEAT_INTERVAL_MS = 25_000L // 本端业务心跳间隔
        const val HEARTBEAT_ACK_TIMEOUT_MS = 10_000L

        // 指数退避重连：首次间隔 + 上限 + 总上限
        const val RECONNECT_MIN_MS = 1_000L
        const val RECONNECT_MAX_MS = 30_000L
        /**
         * Growing from 1,000 ms by 1.6 per attempt gives 1,000, 1,600 and 2,560 ms, and so on.
         * 1,000 × 1.6^7 ≈ 26,844 ms is the last step under the 30,000 ms cap, so from the ninth
         * attempt the delay stays at the cap until the 12-attempt limit.
         */
        const val RECONNECT_FACTOR = 1.6
        const val RECONNECT_MAX_ATTEMPTS = 12

        // HTTP 请求最多重试次数
        const val HTTP_MAX_RETRY = 2

        // 消息发送 ack 超时
        const val ACK_TIMEOUT_MS = 10_000L
    }

    object Time {
        // 防抖 / 去噪
        const val SEARCH_DEBOUNCE_MS = 300L
        /**
         * The 3,000 ms local throttle is 2,000 ms shorter than the 5,000 ms peer expiry below, so
         * one typing signal per window can arrive before the previous one lapses.
         */
        const val TYPING_THROTTLE_MS = 3_000L          // typing 本端节流窗口
        const val TYPING_EXPIRE_MS = 5_000L           // 对端输入态过期时间
        const val READ_RECEIPT_DEBOUNCE_MS = 500L

        // 消息时间显示策略：相邻 > 5min 分割时间线
        const val MESSAGE_TIME_GAP_MS = 5 * 60_000L
        // 撤回：仅发送后 2 分钟内
        const val RECALL_WINDOW_MS = 2 * 60_000L
        // 时钟偏差容忍
        const val CLOCK_SKEW_TOLERANCE_MS = 60_000L
    }

    object Limit {
        // 文本 / 名称长度
        const val USERNAME_MIN = 3
        const val USERNAME_MAX = 32
        // 密码长度 8-64
        const val PASSWORD_MIN = 8
        const val PASSWORD_MAX = 64
        const val NICKNAME_MAX = 20
        const val REMARK_MAX = 24
        const val VERIFY_MESSAGE_MAX = 60   // 申请验证消息 <= 60
        const val GROUP_NAME_MAX = 32
        const val GROUP_MEMBER_MAX = 500
        const val MESSAGE_MAX = 4096
    }

    object Page {
        const val CONVERSATION_PAGE_SIZE = 30
        const val MESSAGE_PAGE_SIZE = 20       // 消息分页 20/页
        const val CONTACT_PAGE_SIZE = 100
        const val SEARCH_PAGE_SIZE = 20
        // 预拉阈值
        const val PREFETCH_THRESHOLD = 5
    }

    object File {
        // 图片压缩：最大边长 + JPEG 质量
        const val MAX_IMAGE_EDGE = 1600
        const val JPEG_QUALITY = 80
        const val THUMB_EDGE = 320 // 缩略图边长

        // 聊天视频：超出此大小先压缩再上传
        const val CHAT_VIDEO_COMPRESS_OVER_BYTES: Long = 5L * 1024 * 1024
        // 视频封面：边长 + JPEG 质量
        const val VIDEO_COVER_EDGE = 480
        const val VIDEO_COVER_QUALITY = 70
        // 上限
        const val MAX_UPLOAD_BYTES: Long = 10L * 1024 * 1024 // 10MB 图片/文件
        /**
         * 64L * 1024 * 1024 is 67,108,864 bytes. The 5 MiB compression threshold above sits well
         * below this cap.
         */
        const val MAX_VIDEO_BYTES: Long = 64L * 1024 * 1024 // 64MB 视频
        const val MAX_VIDEO_MS: Long = 60_000L              // 1 分钟
        const val MAX_MOMENT_MEDIA = 9                      // 1..9

        // FileProvider authority 后缀
        const val FILE_PROVIDER_SUFFIX = ".fileprovider"

        // 缓存子目录
        const val DIR_IMAGES = "images"
        const val DIR_VIDEO = "video"
        const val DIR_AUDIO = "audio"
        const val DIR_FILES = "files"
        const val DIR_AVATAR = "avatar"
        const val DIR_MEDIA = "media"
        const val DIR_THUMBS = "thumbs"
    }

    /**
     * These strings name persisted files and keys, so renaming one leaves values saved under the
     * old name unreachable.
     */
    object Store {
        // DataStore preferences 文件名
        const val DATASTORE_SETTINGS = "lantezo_settings"
        // SharedPreferences 文件名（会话）
        const val PREF_SESSION = "lantezo_session"

        // 会话键
        const val KEY_TOKEN = "token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_UID = "uid"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_LAST_SEQ = "last_seq"

        // 偏好键
        const val KEY_SERVER_OVERRIDE = "server_base_url"
        const val KEY_THEME_MODE = "theme_mode"
        const val KEY_GLASS_QUALITY = "glass_quality"
        const val KEY_MOTION_ENABLED = "motion_enabled"
    }
}
