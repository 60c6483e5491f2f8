/*
 * Records microphone audio into a new AAC/MPEG-4 file from FileUtil. start() builds and configures
 * a MediaRecorder. stop() ends the recording and keeps the file only if it holds data. cancel()
 * discards the file. The non-null recorder field is the only sign of an active recording.
 * safeRelease() clears it on every exit path, so later calls see the idle state.
 */
package com.lantezo.app.ui.feature.chat

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import com.lantezo.app.core.util.FileUtil
import com.lantezo.app.core.util.Logger
import java.io.File

/**
 * 语音录制器：包装 Android [MediaRecorder]。
 *
 * AAC + MPEG_4 容器。
 * 状态机：IDLE → RECORDING → stop()/cancel() → IDLE；release() 为终态。
 */
class VoiceRecorder(context: Context) {

    private val appContext: Context = context.applicationContext

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    /**
     * Only release() sets this, and nothing clears it, so afterwards start() returns null for this
     * instance.
     */
    private var released: Boolean = false

    /** 是否已开始。 */
    val isRecording: Boolean get() = recorder != null

    /**
     * 开始录音。
     * @return 录音文件，开始失败时返回 null。
     */
    @Suppress("TooGenericExceptionCaught")
    fun start(): File? {
        // A repeated start hands back the file already being written, not a new recording.
        if (isRecording) {
            Logger.w(TAG, "已在录音，忽略重复 start")
            return outputFile
        }
        if (released) {
            Logger.w(TAG, "recorder 已 release，无法 start")
            return null
        }
        // The file this start made, deleted again if setup fails.
        var created: File? = null
        // Any throw from file creation, recorder construction or setup ends in getOrElse, so
        // start() never throws.
        return runCatching {
            val file = FileUtil.newAudioFile(appContext).also { created = it }
            val newRecorder = newRecorder()
            // Kept in the field before setup, so a failing prepare() or start() is reset and
            // released below; isRecording is false again afterwards.
            recorder = newRecorder
            newRecorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(AUDIO_BIT_RATE)
                setAudioSamplingRate(AUDIO_SAMPLE_RATE)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            outputFile = file
            Logger.d(TAG, "开始录音 file=${file.name}")
            file
        }.getOrElse {
            Logger.w(TAG, "开始录音失败", it)
            safeRelease()
            created?.let { FileUtil.deleteQuietly(it) }
            null
        }
    }

    /**
     * 停止录音并返回文件。
     * 若 stop 失败（多为录音过短），此时返回 null 并删除临时文件。
     *
     * @param keep 是否保留文件；false 时强制丢弃。
     */
    @Suppress("TooGenericExceptionCaught")
    fun stop(keep: Boolean = true): File? {
        // When not recording, the call returns null and deletes nothing, so a second stop or
        // cancel has no effect.
        val current = recorder ?: return null
        val file = outputFile
        val stopOk = runCatching { current.stop(); true }
            .onFailure { Logger.w(TAG, "stop 失败（多为录音过短）", it) }
            .getOrDefault(false)
        // This runs whether or not stop() threw, so the recorder is cleared and isRecording turns
        // false on both paths.
        safeRelease()
        // Every condition must hold. A failed stop, keep = false, a missing file or a zero-byte
        // file all go to the delete branch and return null.
        return if (stopOk && keep && file != null && file.exists() && file.length() > 0) {
            Logger.d(TAG, "停止录音 file=${file.name} size=${file.length()}")
            file
        } else {
            file?.let { FileUtil.deleteQuietly(it) }
            null
        }
    }

    /** 取消录音并删除文件。 */
    fun cancel() {
        stop(keep = false)
    }

    /**
     * 当前最大振幅的归一化值（0f~1f）。
     */
    fun currentAmplitude(): Float {
        val current = recorder ?: return 0f
        val amp = runCatching { current.maxAmplitude }
            .onFailure { Logger.w(TAG, "读取振幅失败", it) }
            .getOrDefault(0)
        // MAX_AMPLITUDE is a Float, so this divides as Float. For example, 16384 / 32767 is about
        // 0.5. A failed read counts as 0.
        return (amp / MAX_AMPLITUDE).coerceIn(0f, 1f)
    }

    /** 最终态：释放底层 MediaRecorder。 */
    fun release() {
        // The flag is set before release, so start() refuses from then on. An active recording is
        // dropped without stop(), and its file stays on disk.
        released = true
        safeRelease()
    }

    private fun safeRelease() {
        // Reset and release are wrapped separately, so a throw in reset still lets release run.
        // The field is nulled either way.
        runCatching { recorder?.reset() }
        runCatching { recorder?.release() }
        recorder = null
    }

    /**
     * API 31 and later use the constructor that takes a Context. Older versions fall back to the
     * deprecated no-argument one.
     */
    private fun newRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(appContext)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }

    private companion object {
        const val TAG: String = "VoiceRecorder"
        /** AAC 码率 96kbps。 */
        const val AUDIO_BIT_RATE: Int = 96_000
        const val AUDIO_SAMPLE_RATE: Int = 44_100
        /** MediaRecorder.getMaxAmplitude 最大值。 */
        const val MAX_AMPLITUDE: Float = 32_767f
    }
}
