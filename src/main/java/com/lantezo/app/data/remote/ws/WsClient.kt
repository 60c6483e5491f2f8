/*
 * Keeps one authenticated WebSocket session alive over OkHttp. It exposes connection state,
 * inbound frames, RTT and clock skew as flows. connect or retryNow calls openSocket, and the
 * listener callbacks feed text frames into handleFrame. handleFrame handles auth_ok,
 * heartbeat_ack, res and kick itself and passes every other frame on to inbound. Sending works
 * only once auth_ok has set the state to Connected. Heartbeat timeouts, watchdog ticks and socket
 * failures all funnel into scheduleReconnect, which uses backoff. reconnectGeneration and the
 * listener's socket identity checks stop stale delayed jobs and callbacks of replaced sockets from
 * acting.
 */
package com.lantezo.app.data.remote.ws

import com.google.gson.JsonObject
import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.common.ErrorCode
import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.remote.model.AuthData
import com.lantezo.app.data.remote.model.AuthOkEvent
import com.lantezo.app.data.remote.model.C2SEnvelope
import com.lantezo.app.data.remote.model.C2SType
import com.lantezo.app.data.remote.model.HeartbeatAckEvent
import com.lantezo.app.data.remote.model.HeartbeatData
import com.lantezo.app.data.remote.model.KickEvent
import com.lantezo.app.data.remote.model.ResData
import com.lantezo.app.data.remote.model.S2CEnvelope
import com.lantezo.app.data.remote.model.S2CType
import com.lantezo.app.data.remote.model.WsGson
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocket 长连接客户端。
 *
 *  - 协议版本：连接 query 携带 cv
 *  - 握手：token 走请求头（或 query），deviceId/sinceSeq 走 query，收到 auth_ok 后进入 Connected
 *  - 心跳：每 25s 发心跳，ACK 超时 10s → 强制重连
 *  - 看门狗：5s 一次 tick，60s 未收任何下行帧或握手超过 8s 视为失效连接
 *  - 应用层 RTT 滑动平均；与 OkHttp pingInterval 并存
 *  - 重连：按 ReconnectPolicy 退避；AuthFailed / Kicked 为终态，不再重连
 *  - onTokenExpired：握手 HTTP 401 时调用业务侧刷新 token；true 即重试，
 *                    false 转 AuthFailed 引导重新登录
 *  - onConnected：握手成功（auth_ok）进入 Connected 后回调
 */
class WsClient(
    /** WS 端点：ws/wss 会先转换为 http/https 再解析 */
    private val wsUrlProvider: () -> String,
    /** 当前 AccessToken（用于握手） */
    private val tokenProvider: () -> String?,
    private val deviceIdProvider: () -> String,
    private val sinceSeqProvider: () -> Long,
    private val onAuthOk: (AuthOkEvent) -> Unit = {},
    private val onKicked: (KickEvent) -> Unit = {},
    private val onTokenExpired: suspend () -> Boolean = { false },
    private val onConnected: suspend () -> Unit = {},
    private val clientVersion: String = DEFAULT_CLIENT_VERSION,
    /**
     * 兼容模式：true 时把 token 拼进 WS URL（?token=...），不再发 Authorization 请求头。
     * 默认 false（只走 `Authorization: Bearer` 请求头）。
     */
    private val tokenInQuery: Boolean = false,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    val policy: ReconnectPolicy = ReconnectPolicy(),
) {
    // Single source of truth for whether frames may be sent; sendEnvelope rejects everything
    // unless this holds Connected.
    private val _state = MutableStateFlow<WsState>(WsState.Idle)
    val state: StateFlow<WsState> = _state.asStateFlow()

    /** 本类未消化的下行帧（业务消息与未知类型），缓冲满时丢弃最旧 */
    private val _inbound = MutableSharedFlow<S2CEnvelope>(
        extraBufferCapacity = INBOUND_BUFFER,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    // Has no replay, so a collector only sees frames emitted after it subscribes.
    val inbound: SharedFlow<S2CEnvelope> = _inbound.asSharedFlow()

    /** 最近 RTT（滑动平均，毫秒） */
    private val _rttMs = MutableStateFlow(0L)
    // Mean of up to the last RTT_SAMPLE_SIZE heartbeat round trips, kept by pushRttSample.
    val rttMs: StateFlow<Long> = _rttMs.asStateFlow()

    /** 服务端时钟偏移：skew = serverTime - 本地midTime */
    private val _clockSkewMs = MutableStateFlow(0L)
    // handleAuthOk first sets it without an RTT correction; each heartbeat_ack then overwrites it
    // with a midpoint-corrected value.
    val clockSkewMs: StateFlow<Long> = _clockSkewMs.asStateFlow()

    // The read timeout is disabled because the socket may idle for a long time; liveness is judged
    // by the OkHttp ping, the app heartbeat and the watchdog instead.
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // 长连接：永不超时
        .writeTimeout(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .pingInterval(PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // Volatile because listener callbacks on OkHttp threads compare their socket with this field
    // to discard events from a socket that was already replaced.
    @Volatile
    private var socket: WebSocket? = null
    // Both the heartbeat loop and the ACK timer are cancelled by stopHeartbeat.
    private var heartbeatJob: Job? = null
    // Cancelled separately from stopJobs so a pending backoff wait does not open a second socket
    // after a manual connect.
    private var reconnectJob: Job? = null
    private var timeoutJob: Job? = null
    private var watchdogJob: Job? = null

    // Reset to 0 for each new socket, so the first frame on a connection carries seq 1 and
    // SEND_FAILED_SEQ can never clash with a real seq.
    private val seqCounter = AtomicLong(0)
    /** 进行中的命令：reqId → 等待者 */
    private val pendingCommands = ConcurrentHashMap<String, CompletableDeferred<ApiResult<JsonObject>>>()
    // Touched on open and on every text frame; the watchdog measures silence against it.
    private val lastInboundAt = AtomicLong(0)
    // The ACK timer treats the heartbeat as lost while lastHeartbeatAckAt is older than this.
    private val lastHeartbeatSentAt = AtomicLong(0)
    private val lastHeartbeatAckAt = AtomicLong(0)
    // Set only in openSocket, so the handshake timeout counts from the request, not from onOpen.
    private val connectStartedAt = AtomicLong(0)
    // Example: a watchdog timeout schedules at t=1000 and onFailure arrives at t=1150; 150 < 200,
    // so the second call is dropped.
    private val lastScheduleAt = AtomicLong(0)
    /** 代次：每次新一轮连接/断开递增，使旧轮次的延时任务自行失效 */
    private val reconnectGeneration = AtomicInteger(0)
    // Lets only one token refresh run; later 401 failures are ignored until it finishes.
    private val refreshingToken = AtomicBoolean(false)

    /** 近期 RTT 样本（环形） */
    private val rttSamples = LongArray(RTT_SAMPLE_SIZE)
    // Next ring slot to overwrite; wraps modulo RTT_SAMPLE_SIZE.
    private var rttIndex = 0
    // Number of filled slots, capped at RTT_SAMPLE_SIZE, so the average uses only real samples.
    private var rttCount = 0

    // ---------- 生命周期 ----------

    /** 开始连接（幂等：已连/连接中忽略） */
    @Synchronized
    fun connect() {
        // Only Connected and Connecting are rejected, so connect is the call that leaves the
        // AuthFailed and Kicked states, which retryNow refuses.
        when (_state.value) {
            is WsState.Connected, is WsState.Connecting -> return
            else -> Unit
        }
        // Drops any pending backoff wait so it cannot open a second socket once this one is up.
        reconnectJob?.cancel()
        openSocket()
    }

    /** 立即重连（跳过当前退避等待） */
    @Synchronized
    fun retryNow() {
        when (_state.value) {
            is WsState.Connected, is WsState.Connecting -> return
            is WsState.AuthFailed, is WsState.Kicked -> return // 终态需用户重新登录
            else -> Unit
        }
        reconnectJob?.cancel()
        Logger.i(TAG, "立即重试（n=${policy.currentAttempt()}）")
        openSocket()
    }

    /** 主动断开（用户登出等），不再自动重连，需要时调用 connect()。清空进行中命令 */
    fun disconnect(reason: String = "用户主动断开") {
        // Raising the generation before tearing down makes any reconnect job already past its
        // delay skip openSocket.
        reconnectJob?.cancel()
        reconnectGeneration.incrementAndGet()
        stopJobs()
        // Cancelling a waiter makes its sendCommand catch CancellationException and return the
        // cancelled Failure instead of waiting for the timeout.
        pendingCommands.values.forEach { it.cancel() }
        pendingCommands.clear()
        try {
            // socket is cleared right after, so onClosed for this socket fails the identity check
            // and the state set below stays in place.
            socket?.close(NORMAL_CLOSE_CODE, reason)
        } catch (_: Throwable) {
        }
        socket = null
        seqCounter.set(0)
        _state.value = WsState.Disconnected(reason)
        Logger.i(TAG, "disconnected: $reason")
    }

    /** 关闭连接（等同 disconnect("close")） */
    fun close() {
        disconnect("close")
    }

    // Needs both the Connected state and a live socket; the state alone can lag behind a socket
    // being cleared.
    val isConnected: Boolean
        get() = _state.value is WsState.Connected && socket != null

    // ---------- 发送 ----------

    /**
     * 发送业务帧。未连接或发送失败返回 -1（直接丢弃）；成功返回发出的 seq。
     */
    fun send(type: C2SType, data: JsonObject? = null): Long = sendEnvelope(type, data, reqId = null)

    // If payload cannot be turned into a JsonObject, the frame is still sent with null data rather
    // than failing.
    fun sendPayload(type: C2SType, payload: Any): Long {
        val obj = runCatching { WsGson.toJsonObject(payload) }.getOrNull()
        return sendEnvelope(type, obj, reqId = null)
    }

    /** 发送 auth 帧（sinceSeq 为空时取 sinceSeqProvider；不大于 0 时不携带） */
    fun sendAuth(sinceSeq: Long? = null): Long {
        // A value of 0 or less, e.g. a fresh install with sinceSeq 0, is sent as null so no resume
        // point is claimed.
        val seq = sinceSeq ?: sinceSeqProvider()
        return sendPayload(
            C2SType.AUTH,
            AuthData(
                token = tokenProvider().orEmpty(),
                deviceId = deviceIdProvider(),
                clientVersion = clientVersion,
                sinceSeq = seq.takeIf { it > 0 },
            ),
        )
    }

    /** 立即触发一次心跳（仅在已连接时） */
    fun sendHeartbeatNow() {
        // Also re-arms the ACK timer, so a missing reply leads to a forced reconnect just as a
        // scheduled heartbeat does.
        if (_state.value is WsState.Connected) sendHeartbeatOnce()
    }

    // ---------- 命令帧（reqId 命令应答语义） ----------

    /**
     * 发送有应答命令帧：自动带 reqId，等待服务端 `res` 帧。
     *
     * 行为：
     *  - 生成 UUID reqId，登记 pending，发帧成功后挂起等待
     *  - 收到同 reqId 的 res 帧：ok=true → Success(data)；ok=false → Failure(error)
     *  - 超时（timeoutMs）→ LOCAL_TIMEOUT；发送失败 → LOCAL_NETWORK；被取消 → LOCAL_UNKNOWN
     */
    suspend fun sendCommand(
        type: C2SType,
        data: JsonObject?,
        timeoutMs: Long = COMMAND_TIMEOUT_MS,
    ): ApiResult<JsonObject> {
        // The waiter is registered before the frame goes out, so a res that arrives before await
        // starts still finds it.
        val reqId = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<ApiResult<JsonObject>>()
        pendingCommands[reqId] = deferred

        val sent = sendEnvelope(type, data, reqId)
        if (sent == SEND_FAILED_SEQ) {
            pendingCommands.remove(reqId)
            deferred.cancel()
            return ApiResult.Failure(ErrorCode.NETWORK, "未连接，发送失败")
        }

        // TimeoutCancellationException is caught first because it is a subclass of
        // CancellationException; in the other order, timeouts would be reported as cancellations.
        return try {
            withTimeout(timeoutMs) { deferred.await() }
        } catch (e: TimeoutCancellationException) {
            Logger.w(TAG, "命令超时 type=${type.wire} ${timeoutMs}ms")
            ApiResult.Failure(ErrorCode.TIMEOUT, "请求超时")
        } catch (e: CancellationException) {
            ApiResult.Failure(ErrorCode.UNKNOWN, "请求已取消")
        } finally {
            // The remove runs on every path, so a late res frame finds no waiter; cancelling an
            // already completed deferred does nothing.
            pendingCommands.remove(reqId)
            deferred.cancel()
        }
    }

    /**
     * 强类型命令：payload 序列化为 JsonObject 发送，成功时把应答 data 解析为 ResData。
     */
    suspend fun sendCommandData(
        type: C2SType,
        payload: Any?,
        timeoutMs: Long = COMMAND_TIMEOUT_MS,
    ): ApiResult<ResData> {
        // The non-local return gives a PARSE failure without ever calling sendCommand.
        val req = runCatching { WsGson.toJsonObject(payload) }.getOrElse {
            return ApiResult.Failure(ErrorCode.PARSE, "请求序列化失败")
        }
        return when (val r = sendCommand(type, req, timeoutMs)) {
            is ApiResult.Success -> {
                // Parses the Success payload from sendCommand as ResData; an unparsable payload
                // becomes a PARSE failure rather than an exception.
                val res = WsGson.fromJsonObject(r.data, ResData::class.java)
                if (res == null) ApiResult.Failure(ErrorCode.PARSE, "响应解析失败")
                else ApiResult.Success(res)
            }
            is ApiResult.Failure -> r
        }
    }

    // Returns the frame's seq, or SEND_FAILED_SEQ when there is no socket, the state is not
    // Connected, serialization fails, the frame is too large or OkHttp refuses it.
    private fun sendEnvelope(type: C2SType, data: JsonObject?, reqId: String?): Long {
        val current = socket
        if (current == null) {
            Logger.w(TAG, "未连接，丢弃 type=${type.wire}")
            return SEND_FAILED_SEQ
        }
        // 仅 Connected 状态才发帧
        if (_state.value !is WsState.Connected) {
            Logger.w(TAG, "链路未就绪，丢弃 type=${type.wire}")
            return SEND_FAILED_SEQ
        }
        // The counter moves forward before the size and queue checks, so a frame rejected below
        // still uses up a seq number.
        val seq = seqCounter.incrementAndGet()
        val envelope = C2SEnvelope(
            type = type.wire,
            seq = seq,
            ts = now(),
            reqId = reqId,
            data = data,
        )
        val json = runCatching { WsGson.gson.toJson(envelope) }.getOrElse {
            Logger.w(TAG, "序列化失败 type=${type.wire}")
            return SEND_FAILED_SEQ
        }
        // 单帧soft上限 256KB，大内容请走 REST 上传
        if (json.toByteArray(Charsets.UTF_8).size > MAX_FRAME_BYTES) {
            Logger.w(TAG, "单帧超过 256KB，请改走 REST 上传 type=${type.wire}")
            return SEND_FAILED_SEQ
        }
        // OkHttp returns false when its outgoing queue is full or the socket is closing; thrown
        // exceptions are also treated as false.
        val queued = runCatching { current.send(json) }.getOrDefault(false)
        if (!queued) {
            Logger.w(TAG, "发送被拒（队列已满或已关闭）type=${type.wire}")
            return SEND_FAILED_SEQ
        }
        Logger.d(TAG, "send type=${type.wire} seq=$seq")
        return seq
    }

    // ---------- 连接 ----------

    private fun openSocket() {
        // Without a token, no socket is opened and the client goes straight to AuthFailed.
        val token = tokenProvider()
        if (token.isNullOrBlank()) {
            Logger.w(TAG, "无 token，不建立连接")
            _state.value = WsState.AuthFailed(code = null, message = "未登录")
            return
        }
        val url = buildUrl(token)
        if (url.isNullOrBlank()) {
            Logger.w(TAG, "服务器地址非法")
            _state.value = WsState.Disconnected("服务器地址非法")
            return
        }
        // Tears down the previous socket and its jobs first, so only one socket and one set of
        // timers exist at a time.
        stopJobs()
        runCatching { socket?.cancel() }
        socket = null
        seqCounter.set(0)
        // Fresh timestamps stop the watchdog, which starts below, from judging the new attempt by
        // values from the old connection.
        connectStartedAt.set(now())
        lastInboundAt.set(now())
        _state.value = WsState.Connecting
        // 默认 token 走请求头 Authorization: Bearer；tokenInQuery=true 时改为拼进 URL。
        val requestBuilder = Request.Builder().url(url)
        if (!tokenInQuery) requestBuilder.header("Authorization", "Bearer $token")
        val request = requestBuilder.build()
        // The call returns at once; progress arrives later through the listener on OkHttp threads.
        socket = client.newWebSocket(request, listener)
        // Started before onOpen, so a stalled TCP or TLS setup also hits the AUTH_TIMEOUT_MS
        // handshake check.
        startWatchdog()
        // Only the part before the query is logged, so the device id and, in compat mode, the
        // token stay out of logs.
        Logger.i(TAG, "connecting ${url.substringBefore('?')}")
    }

    /** 由端点派生连接地址（ws→http、wss→https）并拼接身份 query */
    private fun buildUrl(token: String): String? {
        val raw = wsUrlProvider().trim()
        if (raw.isBlank()) return null
        val wsBase = when {
            raw.startsWith("wss://", ignoreCase = true) -> "https://" + raw.substring("wss://".length)
            raw.startsWith("ws://", ignoreCase = true) -> "http://" + raw.substring("ws://".length)
            else -> raw // 已是 http(s)
        }
        // An endpoint that cannot be parsed yields null, and openSocket reports an illegal server
        // address.
        val base = wsBase.toHttpUrlOrNull() ?: return null
        val builder = base.newBuilder()
            .addQueryParameter("deviceId", deviceIdProvider())
            // 协议版本：连接 query 携带 cv
            .addQueryParameter("cv", PROTOCOL_VERSION.toString())
        val since = sinceSeqProvider()
        if (since > 0) builder.addQueryParameter("sinceSeq", since.toString())
        // 兼容模式才把 token 拼进 URL（默认关闭，token 仅走请求头，见 openSocket）
        if (tokenInQuery) builder.addQueryParameter("token", token)
        return builder.build().toString()
    }

    // ---------- 重连状态机 ----------

    /** 进入 Reconnecting 并按退避延时调度重连 */
    private fun scheduleReconnect(reason: String) {
        // AuthFailed and Kicked are never left from here.
        when (_state.value) {
            is WsState.AuthFailed, is WsState.Kicked -> {
                Logger.i(TAG, "终态（${_state.value}），不再重连: $reason")
                return
            }
            else -> Unit
        }
        // 同一波断线高频回调去重（OkHttp+看门狗+心跳超时可能近同时触发）
        val nowAt = now()
        if (nowAt - lastScheduleAt.get() < MIN_SCHEDULE_INTERVAL_MS) {
            Logger.d(TAG, "重连调度去重，忽略：$reason")
            return
        }
        lastScheduleAt.set(nowAt)

        // The old socket is cancelled and cleared before waiting, so its late callbacks fail the
        // listener's identity check.
        stopJobs()
        runCatching { socket?.cancel() }
        socket = null

        val n = policy.nextAttempt()
        val delayMs = policy.delayFor(n)
        // This generation is captured by the delayed job; any later disconnect, kick or new
        // schedule raises it and voids the job.
        val gen = reconnectGeneration.incrementAndGet()
        _state.value = WsState.Reconnecting(attempt = n, delayMs = delayMs)
        Logger.w(TAG, "重连退避：第 $n 次，${delayMs}ms 后重试（$reason）")
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(delayMs)
            // 代次不一致说明期间已断开/被踢/另起一轮，放弃本次重连
            if (isActive && reconnectGeneration.get() == gen) {
                openSocket()
            }
        }
    }

    /** 应用层心跳超时/静默/握手超时 → 强制关闭后重连 */
    private fun forceReconnect(reason: String) {
        // Used by the heartbeat ACK timer, the watchdog and a bad auth_ok, none of which get an
        // OkHttp callback to trigger a reconnect.
        Logger.w(TAG, "强制重连：$reason")
        stopJobs()
        runCatching { socket?.cancel() }
        socket = null
        // scheduleReconnect raises the generation again; this extra raise also voids older jobs
        // when the 200 ms dedup drops the schedule.
        reconnectGeneration.incrementAndGet()
        scheduleReconnect(reason)
    }

    // ---------- 心跳 ----------

    private fun startHeartbeat() {
        stopHeartbeat()
        // Setting sent and ack times equal means no timeout can fire before the first real
        // heartbeat, which goes out only after one full interval.
        val t = now()
        lastHeartbeatSentAt.set(t)
        lastHeartbeatAckAt.set(t)
        heartbeatJob = scope.launch {
            while (isActive) {
                delay(HEARTBEAT_INTERVAL_MS)
                if (_state.value is WsState.Connected) sendHeartbeatOnce()
            }
        }
        Logger.d(TAG, "心跳已启动（${HEARTBEAT_INTERVAL_MS}ms）")
    }

    private fun sendHeartbeatOnce() {
        val t = now()
        lastHeartbeatSentAt.set(t)
        sendPayload(C2SType.HEARTBEAT, HeartbeatData(t))
        // ACK 超时判定
        timeoutJob?.cancel()
        timeoutJob = scope.launch {
            delay(HEARTBEAT_ACK_TIMEOUT_MS)
            if (lastHeartbeatAckAt.get() < lastHeartbeatSentAt.get()) {
                forceReconnect("心跳 ACK 超时 ${HEARTBEAT_ACK_TIMEOUT_MS}ms")
            }
        }
    }

    // ---------- 看门狗 ----------

    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            while (isActive) {
                // Checks run every 5 s, so a silent link is detected 60–65 s after the last frame
                // and a stuck handshake 8–13 s after openSocket.
                delay(WATCHDOG_TICK_MS)
                val now = now()
                when {
                    _state.value is WsState.Connected &&
                        now - lastInboundAt.get() > INBOUND_SILENCE_MS ->
                        forceReconnect("入站静默 ${INBOUND_SILENCE_MS / 1000}s")
                    _state.value is WsState.Connecting &&
                        now - connectStartedAt.get() > AUTH_TIMEOUT_MS ->
                        forceReconnect("握手超时 ${AUTH_TIMEOUT_MS / 1000}s")
                }
            }
        }
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        timeoutJob?.cancel()
        timeoutJob = null
    }

    // Does not touch reconnectJob; callers that must stop a pending reconnect cancel it or raise
    // the generation themselves.
    private fun stopJobs() {
        stopHeartbeat()
        watchdogJob?.cancel()
        watchdogJob = null
    }

    // ---------- 下行帧编排 ----------

    private fun handleFrame(env: S2CEnvelope) {
        // Types unknown to S2CType are passed upward rather than dropped.
        val type = S2CType.fromWire(env.type)
        if (type == null) {
            Logger.w(TAG, "未知 type=${env.type}，透传给上层")
            emitInbound(env)
            return
        }
        when (type) {
            S2CType.AUTH_OK -> handleAuthOk(env)
            S2CType.HEARTBEAT_ACK -> handleHeartbeatAck(env)
            S2CType.RES -> handleRes(env)
            S2CType.KICK -> handleKick(env)
            else -> emitInbound(env) // 业务消息交上层处理
        }
    }

    private fun handleAuthOk(env: S2CEnvelope) {
        // An unparsable auth_ok is treated like a broken connection and leads to a reconnect.
        val ok = WsGson.fromJsonObject(env.data, AuthOkEvent::class.java)
        if (ok == null) {
            Logger.w(TAG, "auth_ok 解析失败")
            forceReconnect("auth_ok 解析失败")
            return
        }
        // A successful handshake resets the backoff, so the next outage starts again from the
        // first delay.
        policy.reset()
        _state.value = WsState.Connected
        _clockSkewMs.value = ok.serverTime - now()
        Logger.i(TAG, "auth_ok userId=${ok.userId} lastSeq=${ok.lastSeq} unread=${ok.unreadTotal}")
        startHeartbeat()
        // The callbacks run in scope, off the OkHttp reader thread, so a slow suspend callback
        // does not hold up later frames. onAuthOk always runs before onConnected, and an exception
        // in one does not skip the other.
        scope.launch {
            runCatching { onAuthOk(ok) }.onFailure { Logger.w(TAG, "onAuthOk 回调异常", it) }
            runCatching { onConnected() }.onFailure { Logger.w(TAG, "onConnected 回调异常", it) }
        }
    }

    private fun handleHeartbeatAck(env: S2CEnvelope) {
        val ack = WsGson.fromJsonObject(env.data, HeartbeatAckEvent::class.java) ?: return
        val now = now()
        lastHeartbeatAckAt.set(now)
        // ack.t echoes the local send time from HeartbeatData. The value is clamped at 0 in case
        // the wall clock moved backward.
        val rtt = (now - ack.t).coerceAtLeast(0)
        pushRttSample(rtt)
        // skew = serverTime - (本地t0 + rtt/2)
        _clockSkewMs.value = ack.serverTime - (ack.t + rtt / 2)
        Logger.d(TAG, "heartbeat_ack rtt=${rtt}ms skew=${_clockSkewMs.value}ms")
    }

    private fun handleRes(env: S2CEnvelope) {
        val reqId = env.reqId
        if (reqId.isNullOrBlank()) {
            Logger.w(TAG, "res 帧缺少 reqId，忽略")
            return
        }
        // Removing the entry means a duplicate res for the same reqId finds no waiter and is
        // logged.
        val waiter = pendingCommands.remove(reqId)
        if (waiter == null) {
            Logger.w(TAG, "res 帧没有等待者 reqId=$reqId（可能已超时）")
            return
        }
        val res = WsGson.fromJsonObject(env.data, ResData::class.java)
        if (res == null) {
            waiter.complete(ApiResult.Failure(ErrorCode.PARSE, "响应解析失败"))
            return
        }
        waiter.complete(
            if (!res.ok) {
                // A missing error code or message falls back to UNKNOWN or a generic text.
                ApiResult.Failure(res.error?.code ?: ErrorCode.UNKNOWN, res.error?.message ?: "操作失败")
            } else {
                ApiResult.Success(res.data ?: JsonObject())
            },
        )
    }

    private fun handleKick(env: S2CEnvelope) {
        val kick = WsGson.fromJsonObject(env.data, KickEvent::class.java)
        // An unparsable kick leaves the connection running.
        if (kick == null) {
            Logger.w(TAG, "kick 解析失败")
            return
        }
        Logger.w(TAG, "被踢下线 reason=${kick.reason}")
        stopJobs()
        // Raising the generation and clearing socket make both a pending reconnect and this
        // socket's onClosed do nothing, so Kicked stays in place.
        reconnectGeneration.incrementAndGet()
        runCatching { socket?.close(NORMAL_CLOSE_CODE, "kicked") }
        socket = null
        // 终态：不重连，等用户处理
        _state.value = WsState.Kicked(kick.reason, kick.message)
        // Unlike onAuthOk, this callback runs synchronously on the listener thread.
        runCatching { onKicked(kick) }.onFailure { Logger.w(TAG, "onKicked 回调异常", it) }
    }

    private fun emitInbound(env: S2CEnvelope) {
        if (!_inbound.tryEmit(env)) {
            Logger.w(TAG, "inbound 缓冲已满，丢弃 type=${env.type}")
        }
    }

    // ---------- 401 刷新 token ----------

    private fun handleUnauthorized() {
        // The compare-and-set lets only the first 401 start a refresh.
        if (!refreshingToken.compareAndSet(false, true)) {
            Logger.d(TAG, "已在刷新 token，跳过")
            return
        }
        stopJobs()
        // Disconnected rather than Reconnecting, so retryNow's guard later lets the retry through.
        _state.value = WsState.Disconnected("登录态失效，正在刷新 token")
        scope.launch {
            val refreshed = runCatching { onTokenExpired() }.getOrDefault(false)
            refreshingToken.set(false)
            if (refreshed) {
                Logger.i(TAG, "token 刷新成功，1s 后重连")
                delay(RETRY_AFTER_REFRESH_MS)
                retryNow()
            } else {
                Logger.w(TAG, "token 刷新失败，跳登录")
                // Only a refresh that fails or throws ends in the terminal AuthFailed state.
                _state.value = WsState.AuthFailed(code = ErrorCode.TOKEN_EXPIRED, message = "登录已过期，请重新登录")
            }
        }
    }

    // ---------- 监听 ----------

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Logger.i(TAG, "socket opened, waiting auth_ok")
            lastInboundAt.set(now())
            // 已连上，收到服务端 auth_ok 后才算 Connected
            _state.value = WsState.Connecting
            startWatchdog()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Updated before parsing, so even a malformed frame counts as a sign of life.
            lastInboundAt.set(now())
            val env = runCatching { WsGson.gson.fromJson(text, S2CEnvelope::class.java) }.getOrNull()
            if (env == null) {
                Logger.w(TAG, "无法解析的帧: ${text.take(120)}")
                return
            }
            handleFrame(env)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Logger.i(TAG, "onClosing code=$code reason=$reason")
            // Replies to the server's close with 1000 whatever code it sent, finishing the close
            // handshake.
            runCatching { webSocket.close(NORMAL_CLOSE_CODE, null) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Logger.i(TAG, "onClosed code=$code reason=$reason")
            // A socket already replaced or dropped (disconnect, kick, a newer connect) leaves the
            // current socket and state alone.
            if (webSocket !== socket) return
            socket = null
            // A 1000 close from the server also lands here and ends without a reconnect.
            if (code == NORMAL_CLOSE_CODE) {
                // 正常关闭（disconnect/kick 主动），不自动重连
                stopJobs()
                _state.value = WsState.Disconnected(reason)
                return
            }
            // 异常关闭（服务端关闭/网络抖动），按退避重连
            scheduleReconnect("服务端关闭 code=$code")
        }

        override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?,
        ) {
            if (webSocket !== socket) return
            socket = null
            // For a failed handshake, response holds the HTTP reply; for network errors it is null
            // and a reconnect is scheduled.
            val http = response?.code
            Logger.w(TAG, "onFailure http=$http", t)
            when (http) {
                HTTP_UNAUTHORIZED -> handleUnauthorized()
                else -> scheduleReconnect("连接失败")
            }
        }
    }

    // ---------- 工具 ----------

    private fun pushRttSample(rtt: Long) {
        // Slots fill from index 0, so summing the first rttCount entries is right both before and
        // after the ring wraps. Example: samples 100, 200, 300 average to 200; the sixth sample
        // overwrites the first.
        rttSamples[rttIndex] = rtt
        rttIndex = (rttIndex + 1) % RTT_SAMPLE_SIZE
        rttCount = (rttCount + 1).coerceAtMost(RTT_SAMPLE_SIZE)
        var sum = 0L
        for (i in 0 until rttCount) sum += rttSamples[i]
        _rttMs.value = if (rttCount > 0) sum / rttCount else 0L
    }

    // Wall-clock time, so clock changes on the device affect the RTT, skew and timeout arithmetic.
    private fun now(): Long = System.currentTimeMillis()

    companion object {
        /** 协议版本 */
        const val PROTOCOL_VERSION = 1
        private const val TAG = "WsClient"

        // Both ends of the client use this code to mark a close that must not trigger a reconnect.
        private const val NORMAL_CLOSE_CODE = 1000
        private const val HTTP_UNAUTHORIZED = 401

        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val WRITE_TIMEOUT_MS = 20_000L
        // OkHttp-level ping; it runs alongside the app heartbeat and does not update
        // lastInboundAt.
        const val PING_INTERVAL_MS = 20_000L

        /** 应用层心跳间隔 */
        const val HEARTBEAT_INTERVAL_MS = 25_000L
        /** 心跳 ACK 超时判定 */
        const val HEARTBEAT_ACK_TIMEOUT_MS = 10_000L
        /** 入站静默看门狗阈值 */
        const val INBOUND_SILENCE_MS = 60_000L
        // Sets how fine the watchdog's silence and handshake checks are.
        const val WATCHDOG_TICK_MS = 5_000L

        /** 弱网判定 RTT 阈值 */
        const val WEAK_NETWORK_RTT_MS = 1_500L

        /** 命令应答默认超时 */
        const val COMMAND_TIMEOUT_MS = 10_000L
        /** 握手（auth_ok）超时判定 */
        const val AUTH_TIMEOUT_MS = 8_000L

        /** 单帧 soft 上限 256KB，大内容请走 REST */
        const val MAX_FRAME_BYTES = 262_144
        // 重连调度去重的最小间隔
        private const val MIN_SCHEDULE_INTERVAL_MS = 200L
        // Window size of the RTT moving average.
        const val RTT_SAMPLE_SIZE = 5
        // Extra buffer for inbound; when it is full, the oldest frames are dropped.
        private const val INBOUND_BUFFER = 256

        /** send 丢弃标记（实际 seq 从 1 起） */
        const val SEND_FAILED_SEQ = -1L

        /** 默认客户端版本（构造可覆盖） */
        private const val DEFAULT_CLIENT_VERSION = "1.0.0-Android"

        /** token 刷新成功后延时重连 */
        private const val RETRY_AFTER_REFRESH_MS = 1_000L
    }
}
