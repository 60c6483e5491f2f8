package com.lantezo.app.ui.feature.chat

import android.content.Context
import android.media.MediaPlayer
import com.lantezo.app.core.util.Logger

/**
 * 语音播放器：同时只播放一条语音，播放新语音前先停止上一条。
 */
class VoicePlayer(context: Context) {

    private val appContext = context.applicationContext
    private var player: MediaPlayer? = null

    /** 当前播放的路径，未播放时为 null */
    var currentSource: String? = null
        private set

    /** 当前是否正在播放 */
    fun isPlaying(): Boolean {
        // Querying MediaPlayer in an invalid state can throw; that counts as not playing.
        return runCatching { player?.isPlaying == true }.getOrElse { false }
    }

    /**
     * 播放指定路径；先停止当前播放。
     *
     * @param path 音频路径
     * @param onCompletion 播放结束回调
     * @param onError 播放失败回调（播放中出错时参数为 null）
     * @return 是否开始播放
     */
    fun play(path: String, onCompletion: () -> Unit, onError: (Throwable?) -> Unit = {}): Boolean {
        // After release() every call is refused with false, and onError is not called.
        if (released) {
            Logger.w(TAG, "player 已 release，无法 play")
            return false
        }
        // 先停止当前播放
        stop()
        // The previous MediaPlayer is freed first, so at most one instance is alive.
        return runCatching {
            val mp = MediaPlayer()
            // Kept in the field at once, so a failing setDataSource or prepare still releases it.
            player = mp
            mp.setDataSource(path)
            // Both completion and error clear state and free the player before the caller's
            // callback runs.
            mp.setOnCompletionListener {
                Logger.d(TAG, "播放结束 path=$path")
                currentSource = null
                releasePlayer()
                onCompletion()
            }
            mp.setOnErrorListener { _, what, extra ->
                Logger.w(TAG, "播放错误 what=$what extra=$extra")
                currentSource = null
                releasePlayer()
                onError(null)
                // Returning true marks the error handled, so the completion listener does not also
                // fire.
                true
            }
            mp.prepare()
            mp.start()
            // Set only after start() succeeds; any exception skips it and reports through onError.
            currentSource = path
            Logger.d(TAG, "开始播放 path=$path")
            true
        }.getOrElse {
            Logger.w(TAG, "play 失败 path=$path", it)
            releasePlayer()
            onError(it)
            false
        }
    }

    fun pause() {
        runCatching {
            val p = player
            if (p != null && p.isPlaying) p.pause()
        }
    }

    fun stop() {
        releasePlayer()
        currentSource = null
    }

    /** 释放 player，之后该实例不可再用 */
    fun release() {
        released = true
        stop()
    }

    /**
     * Never reset to false, so a released instance stays unusable.
     */
    private var released = false

    private fun releasePlayer() {
        // Each step is guarded separately, so a failing stop or reset still lets release run.
        runCatching { player?.stop() }
        runCatching { player?.reset() }
        runCatching { player?.release() }
        player = null
    }

    private companion object {
        private const val TAG = "VoicePlayer"
    }
}
