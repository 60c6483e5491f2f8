/*
 * Backs a single conversation screen by combining Room-observed messages, peer-typing state, the
 * input box, upload progress, attachment downloads and one-shot string-resource prompts. Paging
 * works by raising observeLimit after each history page arrives, which makes flatMapLatest re-run
 * the message query with a larger limit. Typing notices are a small state machine: onInputChange
 * sends a start notice and re-arms a 5 s timer. cancelTyping, which sendText, the timer and
 * onCleared all call, sends the matching stop notice. The draft is read once in init and written
 * back in onCleared.
 */
package com.lantezo.app.ui.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lantezo.app.R
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.common.Constants
import com.lantezo.app.core.common.toUserMessageRes
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.core.upload.UploadKind
import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.remote.ws.WsState
import com.lantezo.app.domain.model.Message
import com.lantezo.app.domain.model.MessageContent
import com.lantezo.app.ui.feature.media.VideoDraft
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

/**
 * 单会话聊天 ViewModel。
 *
 * - 消息列表来自 ObserveMessagesUseCase；
 * - 上传进度（[uploadPercent]，0~100，发送期间可观察）；
 * - 撤回（[recall]）、重发（[resend]）、标记已读与"正在输入"通知。
 */
class ChatViewModel(private val convId: String) : ViewModel() {

    companion object {
        private const val TAG = "ChatVM"
        /**
         * Used both as the initial number of observed rows and as the size of each history
         * request.
         */
        private const val MESSAGE_PAGE_SIZE = 50
        /**
         * Keeps the upstream flows alive for 5 s after the last collector leaves, so a brief gap
         * in collection does not restart the Room query.
         */
        private const val STOP_TIMEOUT_MS = 5_000L
    }

    /** Newest rows observed from Room; raised by each page [loadMore] stores. */
    private val observeLimit = MutableStateFlow(MESSAGE_PAGE_SIZE)

    /**
     * flatMapLatest cancels the previous query whenever observeLimit changes, so going from 50 to
     * 100 replaces the observation rather than adding a second one. Until the first emission,
     * value is the empty list.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val messages: StateFlow<List<Message>> =
        observeLimit.flatMapLatest { AppContainer.observeMessagesUseCase(convId, it) }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
                emptyList(),
            )

    val wsState: StateFlow<WsState> = AppContainer.wsClient.state

    /** 对端是否正在输入：typing=false 或 [Constants.Time.TYPING_EXPIRE_MS] 内无新帧即结束。 */
    @OptIn(ExperimentalCoroutinesApi::class)
    val peerTyping: StateFlow<Boolean> =
        AppContainer.messageRepository.peerTyping.map { it[convId] }.distinctUntilChanged()
            .transformLatest { at ->
                val left = (at ?: 0L) + Constants.Time.TYPING_EXPIRE_MS - System.currentTimeMillis()
                // For example, if the window were 6,000 ms and the last frame was stamped 1,000 ms
                // ago, left is 5,000, so true is emitted, then false after 5 s. A newer timestamp
                // cancels the pending delay through transformLatest. A missing entry becomes 0,
                // making left negative so false is emitted at once.
                if (left > 0) {
                    emit(true)
                    delay(left)
                }
                emit(false)
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), false)

    private val _inputText = MutableStateFlow("")
    val inputText: StateFlow<String> = _inputText.asStateFlow()

    /**
     * Guards loadMore against overlapping requests.
     */
    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()

    /**
     * Starts true and is then set only from the flag returned with each history page.
     */
    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /** 当前发送/上传进度百分比（0~100）；null 表示空闲或失败。 */
    private val _uploadPercent = MutableStateFlow<Int?>(null)
    val uploadPercent: StateFlow<Int?> = _uploadPercent.asStateFlow()

    /** 正在下载语音文件的消息 id。 */
    private val _voiceLoadingIds = MutableStateFlow<Set<String>>(emptySet())
    val voiceLoadingIds: StateFlow<Set<String>> = _voiceLoadingIds.asStateFlow()

    /** 正在下载文件的消息 id。 */
    private val _fileLoadingIds = MutableStateFlow<Set<String>>(emptySet())
    val fileLoadingIds: StateFlow<Set<String>> = _fileLoadingIds.asStateFlow()

    /** "+" 面板条目点击回送。 */
    private val _moreActions = MutableSharedFlow<MoreAction>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * replay is 0, so an action emitted while nothing collects is lost. The one-slot buffer with
     * DROP_OLDEST makes tryEmit always succeed without suspending.
     */
    val moreActions: SharedFlow<MoreAction> = _moreActions.asSharedFlow()

    /** 一次性提示，输出 @StringRes 由 UI 层渲染。 */
    private val _userMessageRes = MutableSharedFlow<Int>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val userMessageRes: SharedFlow<Int> = _userMessageRes.asSharedFlow()

    /**
     * Highest seq already passed to markReadUseCase, so repeated calls with no newer message send
     * nothing.
     */
    private var lastReadSeq: Long = 0L
    /**
     * Pending 5 s timer that ends the current typing notice.
     */
    private var typingJob: Job? = null
    /**
     * True between sending a start notice and its matching stop notice.
     */
    private var typingSent = false

    init {
        // At construction messages.value is still the empty initial list, so this call finds
        // latestSeq 0 and returns early.
        markReadAll()
        viewModelScope.launch {
            val draft = AppContainer.conversationRepository.observeConversation(convId).first()?.draft.orEmpty()
            // The stored draft is applied only if nothing was typed while first() was waiting. A
            // null conversation or draft yields "".
            if (_inputText.value.isEmpty()) _inputText.value = draft
        }
    }

    fun onInputChange(value: String) {
        // Input longer than MESSAGE_MAX characters is cut, and any change, deletions included,
        // counts as typing.
        _inputText.value = value.take(Constants.Limit.MESSAGE_MAX)
        notifyTyping()
    }

    fun sendText() {
        val text = _inputText.value.trim()
        if (text.isEmpty()) return
        // Cleared before the send starts, and not restored if the send fails.
        _inputText.value = ""
        cancelTyping()
        viewModelScope.launch {
            // A thrown exception becomes a generic error prompt. No result value is inspected.
            runCatching { AppContainer.sendTextMessageUseCase(convId, text) }
                .onFailure {
                    Logger.w(TAG, "发送文本失败", it)
                    _userMessageRes.tryEmit(R.string.err_unknown)
                }
        }
    }

    fun sendMedia(localFileUri: String, mime: String, type: String, durationMs: Long? = null) {
        // Set before launching so the indicator appears at once. The progress callback then
        // overwrites it.
        _uploadPercent.value = 0
        viewModelScope.launch {
            // getOrNull turns a thrown exception into null, which the null branch reports as an
            // unknown error.
            val result = runCatching {
                AppContainer.sendMediaUseCase(
                    conversationId = convId,
                    localFileUri = localFileUri,
                    mime = mime,
                    type = type,
                    durationMs = durationMs,
                ) { progress -> _uploadPercent.value = progress.percent }
            }.getOrNull()
            // Every branch resets the percentage to null, so the indicator never stays visible
            // after the send ends.
            when (result) {
                is ApiResult.Success -> _uploadPercent.value = null
                is ApiResult.Failure -> {
                    _uploadPercent.value = null
                    Logger.w(TAG, "发送媒体失败 code=${result.code} msg=${result.message}")
                    _userMessageRes.tryEmit(toUserMessageRes(result.code))
                }
                null -> {
                    _uploadPercent.value = null
                    _userMessageRes.tryEmit(R.string.err_unknown)
                }
            }
        }
    }

    /**
     * 发送视频：先把封面上传为图片（拿到 coverKey，失败不阻断），再发视频。
     * 进度：封面阶段为 0，视频上传映射到 5~100。
     * 失败抛异常，交由 UploadHub 处理。
     */
    fun sendVideo(draft: VideoDraft) {
        _uploadPercent.value = 0
        AppContainer.uploadHub.run(UploadKind.CHAT_MEDIA, label = "视频") { progress ->
            progress("正在上传封面…", 0)
            // Stays null if the cover upload throws or does not return Success, and the video is
            // then sent without a cover.
            var coverKey: String? = null
            runCatching {
                // The empty trailing lambda means cover upload progress is not reported. The hub
                // shows 0 for this whole stage.
                val res = AppContainer.uploadApi.upload(
                    "image",
                    draft.coverFile,
                    "image/jpeg",
                    true,
                ) { }
                if (res is ApiResult.Success) coverKey = res.data.key
            }.onFailure { Logger.w(TAG, "视频封面上传失败（不阻断视频发送）", it) }
            val result = runCatching {
                AppContainer.sendMediaUseCase(
                    conversationId = convId,
                    localFileUri = draft.localPath,
                    mime = draft.mime,
                    type = "video",
                    durationMs = draft.durationMs,
                    coverKey = coverKey,
                    width = draft.width,
                    height = draft.height,
                ) { p ->
                    _uploadPercent.value = p.percent
                    // Maps 0–100 onto 5–100 with integer division: 0 gives 5, 50 gives 4750/100 +
                    // 5 = 52, and 100 gives 100.
                    progress("正在上传视频 ${p.percent}%", p.percent * 95 / 100 + 5)
                }
            }.getOrNull()
            when (result) {
                is ApiResult.Success -> {
                    _uploadPercent.value = null
                    progress("视频已发送", 100)
                }
                is ApiResult.Failure -> {
                    _uploadPercent.value = null
                    Logger.w(TAG, "发送视频失败 code=${result.code}")
                    // error() throws IllegalStateException out of the hub block, which is how
                    // failure reaches uploadHub.
                    error("视频发送失败（${result.code}）")
                }
                null -> {
                    _uploadPercent.value = null
                    error("视频发送失败，请重试")
                }
            }
        }
    }

    /**
     * 解析语音消息对应的本地文件。
     * - 优先复用已存在的 Voice.localUri；
     * - 否则本地缓存 + HTTP 下载；
     * - 返回绝对路径，失败返回 null。
     */
    suspend fun resolveVoiceFile(message: Message): String? {
        // Returns null for non-voice messages and for voice messages without an attachment.
        val voice = message.content as? MessageContent.Voice ?: return null
        val att = voice.attachment ?: return null
        val existing = att.localUri?.takeIf { it.isNotBlank() }?.let { VoiceCache.existing(it) }
        if (existing != null) return existing.absolutePath

        val key = att.key
        if (key.isBlank()) {
            Logger.w(TAG, "语音附件缺少 key，msgId=${message.id}")
            return null
        }
        // The cache file is named from the attachment key. Only a non-empty file counts as cached,
        // so a zero-length leftover is downloaded again.
        val cacheFile = VoiceCache.file(AppContainer.context, key)
        if (cacheFile.exists() && cacheFile.length() > 0) {
            return cacheFile.absolutePath
        }
        // The finally block clears this flag on success, failure, exception or cancellation alike.
        markVoiceLoading(message.id, true)
        try {
            val http = AppContainer.httpClient
            // The blocking download runs on the IO dispatcher, and the suspend function resumes on
            // the caller's dispatcher afterwards.
            val result = withContext(Dispatchers.IO) { http.downloadFile(http.fileUrl(key), cacheFile) }
            return when (result) {
                is ApiResult.Success -> {
                    Logger.d(TAG, "语音下载完成 key=$key size=${result.data.length()}")
                    result.data.absolutePath
                }
                is ApiResult.Failure -> {
                    Logger.w(TAG, "语音下载失败 key=$key code=${result.code} msg=${result.message}")
                    // A partial file is removed so that the length > 0 check does not later treat
                    // it as a finished download.
                    runCatching { if (cacheFile.exists()) cacheFile.delete() }
                    null
                }
            }
        } finally {
            markVoiceLoading(message.id, false)
        }
    }

    /**
     * Each change publishes a new set. Adding an id already present, or removing one that is
     * absent, leaves the contents unchanged.
     */
    private fun markVoiceLoading(messageId: String, loading: Boolean) {
        _voiceLoadingIds.value = if (loading) {
            _voiceLoadingIds.value + messageId
        } else {
            _voiceLoadingIds.value - messageId
        }
    }

    private fun markFileLoading(messageId: String, loading: Boolean) {
        _fileLoadingIds.value = if (loading) {
            _fileLoadingIds.value + messageId
        } else {
            _fileLoadingIds.value - messageId
        }
    }

    /**
     * 解析文件消息的本地可打开文件：本地缓存 -> HTTP 下载。命名使用原文件名的后缀，便于系统识别。
     */
    suspend fun resolveFileFile(message: Message): String? {
        // Unlike resolveVoiceFile, the key is checked before any local uri is tried, so a file
        // message with a blank key returns null even if a local copy exists.
        val fileContent = message.content as? MessageContent.File ?: return null
        val att = fileContent.attachment
        val key = att.key
        if (key.isBlank()) {
            Logger.w(TAG, "文件附件缺少 key，msgId=${message.id}")
            return null
        }
        att.localUri?.takeIf { it.isNotBlank() }?.let { uri ->
            VoiceCache.existing(uri)?.let { return it.absolutePath }
        }
        val cacheFile = FileCache.file(AppContainer.context, key)
        if (cacheFile.exists() && cacheFile.length() > 0) return cacheFile.absolutePath
        markFileLoading(message.id, true)
        try {
            // 用原文件名带上正确后缀，便于系统按 mime 识别
            val target = withCorrectExtension(cacheFile, fileContent.name)
            val http = AppContainer.httpClient
            return when (val result = withContext(Dispatchers.IO) { http.downloadFile(http.fileUrl(key), target) }) {
                is ApiResult.Success -> {
                    Logger.d(TAG, "文件下载完成 key=$key size=${result.data.length()}")
                    result.data.absolutePath
                }
                is ApiResult.Failure -> {
                    Logger.w(TAG, "文件下载失败 key=$key code=${result.code} msg=${result.message}")
                    // Deletes the partial download at the path actually written, then reports
                    // failure as null.
                    runCatching { if (target.exists()) target.delete() }
                    null
                }
            }
        } finally {
            markFileLoading(message.id, false)
        }
    }

    /**
     * Example: name "report.PDF" gives ext "pdf", so base "abc" becomes "abc.pdf" in the same
     * folder. A name with no dot, or a suffix longer than 8 characters, leaves base unchanged, and
     * so does a base that already ends in that suffix.
     */
    private fun withCorrectExtension(base: File, name: String): File {
        val ext = name.substringAfterLast('.', "").lowercase()
        if (ext.isBlank() || ext.length > 8) return base
        if (base.name.endsWith(".$ext", ignoreCase = true)) return base
        return File(base.parentFile, "${base.name}.$ext")
    }

    /** 立即触发一次 WebSocket 重连。 */
    fun retryConnection() {
        // Failures are only logged. Connection status is observed through wsState.
        runCatching { AppContainer.wsClient.retryNow() }
            .onFailure { Logger.w(TAG, "重连失败", it) }
    }

    fun handleMoreAction(action: MoreAction) {
        Logger.d(TAG, "more action = $action")
        _moreActions.tryEmit(action)
    }

    fun loadMore() {
        if (_loadingMore.value || !_hasMore.value) return
        // If the smallest seq in the list is 0 or negative, earliest is null even when other
        // messages have positive seqs.
        val earliest = messages.value.minByOrNull { it.seq }?.seq?.takeIf { it > 0 }
        _loadingMore.value = true
        viewModelScope.launch {
            when (val result = runCatching {
                AppContainer.loadHistoryUseCase(convId, beforeSeq = earliest, limit = MESSAGE_PAGE_SIZE)
            }.getOrNull()) {
                is ApiResult.Success -> {
                    // data is a pair of the loaded rows and a has-more flag. Fifty new rows take
                    // the limit from 50 to 100, which re-triggers the message query.
                    observeLimit.value += result.data.first.size
                    _hasMore.value = result.data.second
                }
                is ApiResult.Failure -> Logger.w(TAG, "加载历史失败 code=${result.code}")
                // An exception leaves hasMore unchanged, so the user can call loadMore again.
                null -> {}
            }
            // Reached on every non-cancelled path, which reopens the guard at the top.
            _loadingMore.value = false
        }
    }

    fun markReadAll() {
        val latestSeq = messages.value.maxOfOrNull { it.seq } ?: 0L
        // lastReadSeq is advanced before the request, so a failed request is not retried for the
        // same seq.
        if (latestSeq <= 0 || latestSeq <= lastReadSeq) return
        lastReadSeq = latestSeq
        viewModelScope.launch {
            runCatching { AppContainer.markReadUseCase(convId, latestSeq) }
                .onFailure { Logger.w(TAG, "标记已读失败", it) }
        }
    }

    /** 撤回：仅在消息已发送成功（seq>0）时可用。 */
    fun recall(message: Message) {
        // A seq of 0 or below is refused silently, with no prompt.
        if (message.seq <= 0L) return
        viewModelScope.launch {
            when (val result = runCatching {
                AppContainer.recallUseCase(convId, message.seq)
            }.getOrNull()) {
                is ApiResult.Success -> _userMessageRes.tryEmit(R.string.chat_recalled_self)
                is ApiResult.Failure -> {
                    Logger.w(TAG, "撤回失败 code=${result.code}")
                    _userMessageRes.tryEmit(toUserMessageRes(result.code))
                }
                null -> _userMessageRes.tryEmit(R.string.err_unknown)
            }
        }
    }

    /** 重发：需要消息带有 clientMsgId。 */
    fun resend(message: Message) {
        // A blank clientMsgId returns without any prompt. Success and exceptions are both silent
        // here.
        if (message.clientMsgId.isBlank()) return
        viewModelScope.launch {
            val result = runCatching { AppContainer.resendUseCase(message.clientMsgId) }.getOrNull()
            if (result is ApiResult.Failure) {
                Logger.w(TAG, "重发失败 code=${result.code}")
                _userMessageRes.tryEmit(toUserMessageRes(result.code))
            }
        }
    }

    private fun notifyTyping() {
        // Only the first keystroke of a burst sends the start notice. Exceptions from the call are
        // swallowed, and typingSent stays true either way.
        if (!typingSent) {
            typingSent = true
            runCatching { AppContainer.sendTypingUseCase(convId, true) }
        }
        // Each keystroke restarts the timer. Keys at 0 s and 2 s send the stop notice at 7 s.
        typingJob?.cancel()
        typingJob = viewModelScope.launch {
            delay(5_000)
            cancelTyping()
        }
    }

    private fun cancelTyping() {
        // Cancels the timer first so it cannot fire again after this explicit stop.
        typingJob?.cancel()
        typingJob = null
        if (typingSent) {
            typingSent = false
            runCatching { AppContainer.sendTypingUseCase(convId, false) }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Sends "stopped typing" if a typing notice is still outstanding when the screen goes
        // away. What is left in the input is kept as the conversation's draft.
        cancelTyping()
        val draft = _inputText.value
        // viewModelScope is already cancelled once onCleared runs, so the save is launched in
        // applicationScope to outlive this ViewModel. The text is captured first, and save errors
        // are ignored.
        AppContainer.applicationScope.launch { runCatching { AppContainer.conversationRepository.saveDraft(convId, draft) } }
    }
}
