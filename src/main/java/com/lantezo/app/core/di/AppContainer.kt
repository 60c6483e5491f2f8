/*
 * Builds and holds every process-wide dependency in one object. init creates prefs, the database,
 * the HTTP and WebSocket clients, the outbox, API wrappers, repositories and use cases in
 * dependency order; the getters below return them or throw if init has not run. Callbacks handed
 * to HttpClient and WsClient are lambdas that read session state and a late-bound AuthRepository
 * reference each time they fire. A collector on the app scope passes every inbound WebSocket
 * envelope to dispatch, which decodes the typed payload, hands it to the matching repository and
 * raises notifications or throttled conversation-list refreshes. logout runs registered cleanup
 * actions in order, and setServerBaseUrl and onLoggedIn serve the login and session flow.
 */
package com.lantezo.app.core.di

import android.app.Application
import android.content.Context
import android.net.Uri
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lantezo.app.BuildConfig
import com.lantezo.app.R
import com.lantezo.app.core.common.Constants
import com.lantezo.app.core.config.ServerConfig
import com.lantezo.app.core.upload.UploadHub
import com.lantezo.app.core.util.Logger
import com.lantezo.app.core.util.NotificationHelper
import com.lantezo.app.data.local.db.AppDatabase
import com.lantezo.app.data.local.prefs.SessionPrefs
import com.lantezo.app.data.local.prefs.SettingsPrefs
import com.lantezo.app.data.remote.AuthApi
import com.lantezo.app.data.remote.FriendApi
import com.lantezo.app.data.remote.GroupApi
import com.lantezo.app.data.remote.HttpClient
import com.lantezo.app.data.remote.MessageApi
import com.lantezo.app.data.remote.MomentApi
import com.lantezo.app.data.remote.UpdateApi
import com.lantezo.app.data.remote.UploadApi
import com.lantezo.app.data.remote.UserApi
import com.lantezo.app.data.remote.model.AckData
import com.lantezo.app.data.remote.model.ErrorEvent
import com.lantezo.app.data.remote.model.FriendEvent
import com.lantezo.app.data.remote.model.FriendRequestEvent
import com.lantezo.app.data.remote.model.GroupEvent
import com.lantezo.app.data.remote.model.MessageDto
import com.lantezo.app.data.remote.model.MessageRecallEvent
import com.lantezo.app.data.remote.model.PostCommentedEvent
import com.lantezo.app.data.remote.model.PostDeletedEvent
import com.lantezo.app.data.remote.model.PostLikeEvent
import com.lantezo.app.data.remote.model.PostMentionEvent
import com.lantezo.app.data.remote.model.PostNewEvent
import com.lantezo.app.data.remote.model.ReceiptData
import com.lantezo.app.data.remote.model.S2CEnvelope
import com.lantezo.app.data.remote.model.S2CType
import com.lantezo.app.data.remote.model.SyncBatchEvent
import com.lantezo.app.data.remote.model.TypingData
import com.lantezo.app.data.remote.model.WsGson
import com.lantezo.app.data.remote.ws.OutboxManager
import com.lantezo.app.data.remote.ws.WsClient
import com.lantezo.app.data.repository.AuthRepository
import com.lantezo.app.data.repository.ConversationRepository
import com.lantezo.app.data.repository.FriendRepository
import com.lantezo.app.data.repository.GroupRepository
import com.lantezo.app.data.repository.MessageRepository
import com.lantezo.app.data.repository.MomentRepository
import com.lantezo.app.data.repository.SyncRepository
import com.lantezo.app.data.repository.UpdateRepository
import com.lantezo.app.data.repository.UserRepository
import com.lantezo.app.domain.usecase.AcceptFriendRequestUseCase
import com.lantezo.app.domain.usecase.AutoLoginUseCase
import com.lantezo.app.domain.usecase.ClearConversationUseCase
import com.lantezo.app.domain.usecase.CreateGroupUseCase
import com.lantezo.app.domain.usecase.DeleteFriendUseCase
import com.lantezo.app.domain.usecase.GetGroupInfoUseCase
import com.lantezo.app.domain.usecase.InviteMembersUseCase
import com.lantezo.app.domain.usecase.LoadHistoryUseCase
import com.lantezo.app.domain.usecase.LoginUseCase
import com.lantezo.app.domain.usecase.LogoutUseCase
import com.lantezo.app.domain.usecase.MarkReadUseCase
import com.lantezo.app.domain.usecase.MomentUseCases
import com.lantezo.app.domain.usecase.ObserveMessagesUseCase
import com.lantezo.app.domain.usecase.QuitGroupUseCase
import com.lantezo.app.domain.usecase.RecallUseCase
import com.lantezo.app.domain.usecase.RefreshConversationsUseCase
import com.lantezo.app.domain.usecase.RegisterUseCase
import com.lantezo.app.domain.usecase.RejectFriendRequestUseCase
import com.lantezo.app.domain.usecase.ResendUseCase
import com.lantezo.app.domain.usecase.SearchUsersUseCase
import com.lantezo.app.domain.usecase.SendFriendRequestUseCase
import com.lantezo.app.domain.usecase.SendMediaUseCase
import com.lantezo.app.domain.usecase.SendTextMessageUseCase
import com.lantezo.app.domain.usecase.SendTypingUseCase
import com.lantezo.app.domain.usecase.SyncOnConnectedUseCase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Service Locator。
 *
 * 职责：
 *  - 持有进程级单例依赖：SessionPrefs / AppDatabase / HttpClient / WsClient / OutboxManager /
 *    各 api / repository / use case
 *  - 串联生命周期：Application 启动时调用 init；Activity/Service 读取依赖
 */
object AppContainer {

    /**
     * Tag shared by every Logger call in this object.
     */
    private const val TAG = "Container"

    /**
     * 客户端版本标签，传给 WsClient。
     */
    private const val CLIENT_VERSION = "1.0.0-Android"

    /**
     * 新消息触发的完整会话列表刷新节流间隔，避免短时间内密集到达的消息反复全量刷新会话列表。
     */
    private const val CONV_REFRESH_THROTTLE_MS = 5_000L

    /**
     * Assigned once by init. Whether it is initialized is the guard init checks and the value
     * isInitialized reports.
     */
    private lateinit var app: Application
    /**
     * Uses the lateinit check, so reading it never throws, unlike the getters that depend on app.
     */
    val isInitialized: Boolean get() = ::app.isInitialized

    /** 应用级协程作用域，与进程同寿 */
    private val appScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Other components launch into this same scope. Because it uses a SupervisorJob, a child that
     * fails does not cancel the scope or its other children.
     */
    val applicationScope: CoroutineScope get() = appScope

    /**
     * 登出时按注册顺序执行的清理动作清单。
     */
    private val cleanupActions = mutableListOf<suspend () -> Unit>()

    /** 进程级 JSON 工具，复用避免每次调用都构造 GsonBuilder */
    val gson: Gson by lazy {
        // LOWER_CASE_WITH_UNDERSCORES maps a Kotlin field such as clientMsgId to the JSON key
        // client_msg_id. The instance is built on first access and shared after that.
        GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create()
    }

    /** 进程级设置存储 */
    val settingsPrefs: SettingsPrefs by lazy { SettingsPrefs.create(app) }

    /** 进程级服务器配置（默认 + override），HttpClient/WsClient 动态读 URL */
    val serverConfig: ServerConfig by lazy { ServerConfig() }

    /**
     * 进程级 OkHttpClient：
     *  - 连接超时 15s，读/写超时 20s
     *  - pingInterval 20s，为空闲 WS 保活
     *  - retryOnConnectionFailure 自动重试失败连接
     */
    val okHttpClient: OkHttpClient by lazy {
        // The timeout and ping values come from Constants.Net. pingInterval makes OkHttp ping open
        // WebSockets and fail a socket whose peer stops answering. The builder runs during init
        // because init touches this property.
        OkHttpClient.Builder()
            .connectTimeout(Constants.Net.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(Constants.Net.READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .writeTimeout(Constants.Net.WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .pingInterval(Constants.Net.WS_PING_INTERVAL_MS, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /** Debug 构建返回 BODY 级别的日志拦截器，其余返回 null */
    fun loggingInterceptor(): HttpLoggingInterceptor? {
        // Release builds get null, so callers have to skip adding the interceptor in that case.
        if (!BuildConfig.DEBUG) return null
        // BODY level logs the headers and bodies of every request and response.
        return HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY }
    }

    /**
     * Reading this before init throws UninitializedPropertyAccessException, because app is
     * lateinit.
     */
    val context: Context get() = app.applicationContext

    /**
     * 注册登出时要执行的清理动作。
     */
    fun registerCleanup(action: suspend () -> Unit) {
        // Actions are only ever appended. Registering the same lambda twice makes it run twice on
        // logout.
        cleanupActions.add(action)
    }

    /**
     * AuthRepository's onLogout callback, wired in init, calls this. Each action is awaited on the
     * caller's coroutine before the next one starts.
     */
    suspend fun logout() {
        // 按注册顺序执行所有清理动作，单个失败只记日志
        for (action in cleanupActions) {
            // Each action is wrapped on its own, so a failing step is logged and the remaining
            // actions still run.
            runCatching { action() }.onFailure {
                // The failure is logged together with its throwable.
                Logger.w(TAG, "cleanup action failed", it)
            }
        }
        // This is logged even when some cleanup actions failed.
        Logger.i(TAG, "logout done")
    }

    /** init 中创建的底层组件；未初始化时访问会抛 IllegalArgumentException */
    private var _sessionPrefs: SessionPrefs? = null
    /**
     * Each private nullable backing field is written only by init. Until then its getter throws
     * IllegalArgumentException with the message shown.
     */
    val sessionPrefs: SessionPrefs get() = requireNotNull(_sessionPrefs) { "AppContainer 未初始化" }
    private var _database: AppDatabase? = null
    val database: AppDatabase get() = requireNotNull(_database) { "AppContainer 未初始化" }
    private var _httpClient: HttpClient? = null
    val httpClient: HttpClient get() = requireNotNull(_httpClient) { "AppContainer 未初始化" }
    private var _wsClient: WsClient? = null
    val wsClient: WsClient get() = requireNotNull(_wsClient) { "AppContainer 未初始化" }
    internal var _outboxManager: OutboxManager? = null
    /**
     * The backing field is internal rather than private, so code elsewhere in the module can read
     * or assign it without going through the throwing getter.
     */
    val outboxManager: OutboxManager get() = requireNotNull(_outboxManager) { "AppContainer 未初始化" }

    // ---- API 客户端 ----
    private var _authApi: AuthApi? = null
    /**
     * Every API wrapper is built around the single httpClient, so the base-URL and token providers
     * given to it apply to all of them.
     */
    val authApi: AuthApi get() = requireNotNull(_authApi) { "AppContainer 未初始化" }
    private var _userApi: UserApi? = null
    val userApi: UserApi get() = requireNotNull(_userApi) { "AppContainer 未初始化" }
    private var _friendApi: FriendApi? = null
    val friendApi: FriendApi get() = requireNotNull(_friendApi) { "AppContainer 未初始化" }
    private var _groupApi: GroupApi? = null
    val groupApi: GroupApi get() = requireNotNull(_groupApi) { "AppContainer 未初始化" }
    private var _messageApi: MessageApi? = null
    val messageApi: MessageApi get() = requireNotNull(_messageApi) { "AppContainer 未初始化" }
    private var _momentApi: MomentApi? = null
    /**
     * _momentApi has no public getter. It reaches MomentRepository only through requireNotNull
     * inside init.
     */
    private var _uploadApi: UploadApi? = null
    val uploadApi: UploadApi get() = requireNotNull(_uploadApi) { "AppContainer 未初始化" }
    private var _updateApi: UpdateApi? = null
    val updateApi: UpdateApi get() = requireNotNull(_updateApi) { "AppContainer 未初始化" }

    /** 进程级上传 Hub */
    val uploadHub: UploadHub by lazy { UploadHub(applicationScope) }

    // ---- 仓库 ----
    private var _authRepository: AuthRepository? = null
    /**
     * Repositories are created in init after the APIs and DAOs they take. Each getter throws until
     * its field is set.
     */
    val authRepository: AuthRepository get() = requireNotNull(_authRepository) { "AppContainer 未初始化" }
    private var _userRepository: UserRepository? = null
    val userRepository: UserRepository get() = requireNotNull(_userRepository) { "AppContainer 未初始化" }
    private var _friendRepository: FriendRepository? = null
    val friendRepository: FriendRepository get() = requireNotNull(_friendRepository) { "AppContainer 未初始化" }
    private var _groupRepository: GroupRepository? = null
    val groupRepository: GroupRepository get() = requireNotNull(_groupRepository) { "AppContainer 未初始化" }
    private var _messageRepository: MessageRepository? = null
    val messageRepository: MessageRepository get() = requireNotNull(_messageRepository) { "AppContainer 未初始化" }
    private var _conversationRepository: ConversationRepository? = null
    val conversationRepository: ConversationRepository get() = requireNotNull(_conversationRepository) { "AppContainer 未初始化" }
    private var _momentRepository: MomentRepository? = null
    val momentRepository: MomentRepository get() = requireNotNull(_momentRepository) { "AppContainer 未初始化" }
    internal var _syncRepository: SyncRepository? = null
    /**
     * Internal like _outboxManager, so module code can reach the backing field directly.
     */
    val syncRepository: SyncRepository get() = requireNotNull(_syncRepository) { "AppContainer 未初始化" }
    private var _updateRepository: UpdateRepository? = null
    val updateRepository: UpdateRepository get() = requireNotNull(_updateRepository) { "AppContainer 未初始化" }

    /**
     * 用户手动触发"检查更新"的信号。每次 [requestUpdateCheck] 都自增，
     * 保证连续点击也会发射新值。
     */
    private val _updateCheckTrigger = MutableStateFlow(0)
    /**
     * StateFlow drops a value equal to the current one, so the trigger is a counter: each call
     * produces a distinct value. New collectors first receive the current value, 0 before any
     * request, and rapid increments may be seen only as the latest.
     */
    val updateCheckTrigger: StateFlow<Int> = _updateCheckTrigger.asStateFlow()

    fun requestUpdateCheck() {
        // Successive calls move the value 0 → 1 → 2, and each step is a new emission.
        _updateCheckTrigger.value = _updateCheckTrigger.value + 1
    }

    /** 正在打开的聊天会话 id（聊天页在屏时），其新消息不弹通知；null 表示没有。 */
    @Volatile var openConversationId: String? = null

    // ---- UseCases（供 ViewModel/屏幕直接持有，避免每次访问都新建）----
    private var _registerUseCase: RegisterUseCase? = null
    /**
     * The use-case getters pass no message, so before init requireNotNull throws
     * IllegalArgumentException with its default "Required value was null." text.
     */
    val registerUseCase: RegisterUseCase get() = requireNotNull(_registerUseCase)
    private var _loginUseCase: LoginUseCase? = null
    val loginUseCase: LoginUseCase get() = requireNotNull(_loginUseCase)
    private var _autoLoginUseCase: AutoLoginUseCase? = null
    val autoLoginUseCase: AutoLoginUseCase get() = requireNotNull(_autoLoginUseCase)
    private var _logoutUseCase: LogoutUseCase? = null
    val logoutUseCase: LogoutUseCase get() = requireNotNull(_logoutUseCase)

    private var _searchUsersUseCase: SearchUsersUseCase? = null
    val searchUsersUseCase: SearchUsersUseCase get() = requireNotNull(_searchUsersUseCase)
    private var _sendFriendRequestUseCase: SendFriendRequestUseCase? = null
    val sendFriendRequestUseCase: SendFriendRequestUseCase get() = requireNotNull(_sendFriendRequestUseCase)
    private var _acceptFriendRequestUseCase: AcceptFriendRequestUseCase? = null
    val acceptFriendRequestUseCase: AcceptFriendRequestUseCase get() = requireNotNull(_acceptFriendRequestUseCase)
    private var _rejectFriendRequestUseCase: RejectFriendRequestUseCase? = null
    val rejectFriendRequestUseCase: RejectFriendRequestUseCase get() = requireNotNull(_rejectFriendRequestUseCase)
    private var _deleteFriendUseCase: DeleteFriendUseCase? = null
    val deleteFriendUseCase: DeleteFriendUseCase get() = requireNotNull(_deleteFriendUseCase)

    private var _createGroupUseCase: CreateGroupUseCase? = null
    val createGroupUseCase: CreateGroupUseCase get() = requireNotNull(_createGroupUseCase)
    private var _inviteMembersUseCase: InviteMembersUseCase? = null
    val inviteMembersUseCase: InviteMembersUseCase get() = requireNotNull(_inviteMembersUseCase)
    private var _getGroupInfoUseCase: GetGroupInfoUseCase? = null
    val getGroupInfoUseCase: GetGroupInfoUseCase get() = requireNotNull(_getGroupInfoUseCase)
    private var _quitGroupUseCase: QuitGroupUseCase? = null
    val quitGroupUseCase: QuitGroupUseCase get() = requireNotNull(_quitGroupUseCase)

    private var _sendTextMessageUseCase: SendTextMessageUseCase? = null
    val sendTextMessageUseCase: SendTextMessageUseCase get() = requireNotNull(_sendTextMessageUseCase)
    private var _sendMediaUseCase: SendMediaUseCase? = null
    val sendMediaUseCase: SendMediaUseCase get() = requireNotNull(_sendMediaUseCase)
    private var _loadHistoryUseCase: LoadHistoryUseCase? = null
    val loadHistoryUseCase: LoadHistoryUseCase get() = requireNotNull(_loadHistoryUseCase)
    private var _markReadUseCase: MarkReadUseCase? = null
    val markReadUseCase: MarkReadUseCase get() = requireNotNull(_markReadUseCase)
    private var _sendTypingUseCase: SendTypingUseCase? = null
    val sendTypingUseCase: SendTypingUseCase get() = requireNotNull(_sendTypingUseCase)
    private var _resendUseCase: ResendUseCase? = null
    val resendUseCase: ResendUseCase get() = requireNotNull(_resendUseCase)
    private var _recallUseCase: RecallUseCase? = null
    val recallUseCase: RecallUseCase get() = requireNotNull(_recallUseCase)
    private var _observeMessagesUseCase: ObserveMessagesUseCase? = null
    val observeMessagesUseCase: ObserveMessagesUseCase get() = requireNotNull(_observeMessagesUseCase)
    private var _clearConversationUseCase: ClearConversationUseCase? = null
    val clearConversationUseCase: ClearConversationUseCase get() = requireNotNull(_clearConversationUseCase)
    private var _syncOnConnectedUseCase: SyncOnConnectedUseCase? = null
    val syncOnConnectedUseCase: SyncOnConnectedUseCase get() = requireNotNull(_syncOnConnectedUseCase)
    private var _refreshConversationsUseCase: RefreshConversationsUseCase? = null
    val refreshConversationsUseCase: RefreshConversationsUseCase get() = requireNotNull(_refreshConversationsUseCase)
    private var _momentUseCases: MomentUseCases? = null
    val momentUseCases: MomentUseCases get() = requireNotNull(_momentUseCases)

    /** 上次触发完整会话列表刷新的时间（currentTimeMillis），用于 [CONV_REFRESH_THROTTLE_MS] 节流 */
    private var lastConversationRefreshAt = 0L

    /**
     * 装配全部依赖；重复调用直接返回。
     */
    fun init(application: Application) {
        // Later calls return here without doing anything, so the Application passed to them is
        // ignored.
        if (::app.isInitialized) return
        // app is assigned first because the settingsPrefs lazy and the context getter both read it
        // during the rest of init.
        app = application
        // Notification channels exist before the dispatcher can post any notification.
        NotificationHelper.ensureChannels(application)

        // 进程级设置存储 + 服务器配置；预热 OkHttp
        settingsPrefs
        // Touching these lazy properties builds them now, on the init thread, instead of on their
        // first use elsewhere.
        serverConfig
        okHttpClient

        // sessionPrefs must be set before any provider lambda below runs, because those lambdas
        // read it through the throwing getter.
        _sessionPrefs = SessionPrefs(application)
        // The database is needed before the DAOs are fetched further down.
        _database = AppDatabase.build(application)

        // AuthRepository 在下方才创建，回调里先通过可空引用访问
        var authRepo: AuthRepository? = null

        // The providers and callbacks are lambdas that run at call time, not during construction.
        // The base URL, token and authRepo are therefore read fresh on every request, and
        // override or token changes apply without rebuilding the client.
        _httpClient = HttpClient(
            baseUrlProvider = { serverConfig.currentBaseUrl() },
            tokenProvider = { sessionPrefs.accessToken },
            tokenRefresher = { TokenRefreshProbe { authRepo }() },
            onAuthFailure = { appScope.launch { AuthFailureHandler { authRepo }() } },
            enableLogging = BuildConfig.DEBUG,
        )

        // These calls use the httpClient getter, which succeeds because _httpClient was assigned
        // just above.
        _authApi = AuthApi(httpClient)
        _userApi = UserApi(httpClient)
        _friendApi = FriendApi(httpClient)
        _groupApi = GroupApi(httpClient)
        _messageApi = MessageApi(httpClient)
        _momentApi = MomentApi(httpClient)
        _uploadApi = UploadApi(httpClient)
        _updateApi = UpdateApi(httpClient)

        // Each DAO is fetched once and the same instance is shared by the outbox and the
        // repositories.
        val messageDao = database.messageDao()
        val conversationDao = database.conversationDao()
        val friendDao = database.friendDao()
        val friendReqDao = database.friendRequestDao()
        val groupDao = database.groupDao()
        val userDao = database.userDao()

        // ---- WsClient ----
        _wsClient = WsClient(
            wsUrlProvider = { serverConfig.wsUrl() },
            tokenProvider = { sessionPrefs.accessToken },
            deviceIdProvider = { sessionPrefs.deviceId },
            sinceSeqProvider = { sessionPrefs.lastSeq },
            onAuthOk = { evt ->
                Logger.i(TAG, "auth_ok userId=${evt.userId} unread=${evt.unreadTotal}")
            },
            onKicked = { evt ->
                Logger.w(TAG, "被踢下线 reason=${evt.reason}")
                appScope.launch { runCatching { authRepo?.logout() } }
            },
            onTokenExpired = { TokenRefreshProbe { authRepo }() },
            // Sync runs before the outbox is flushed: an ack arriving first would raise the local
            // MAX(seq) that sync starts from past the messages missed while offline.
            onConnected = { SyncOnConnected()(); flushOutbox() },
            clientVersion = CLIENT_VERSION,
            scope = appScope,
        )

        // The outbox is built after WsClient because it takes that instance. ownerIdProvider
        // returns an empty string when no userId is stored.
        _outboxManager = OutboxManager(
            dao = messageDao,
            ws = wsClient,
            ownerIdProvider = { sessionPrefs.userId ?: "" },
            scope = appScope,
        )
        // start() is called here, again in onLogin and again in onLoggedIn, so it can run
        // several times in one process.
        outboxManager.start()

        // ---- Repositories ----
        _authRepository = AuthRepository(
            prefs = sessionPrefs,
            api = authApi,
            scope = appScope,
            onLogin = {
                // 先开启 Outbox 监听，再主动连接 WS
                outboxManager.start()
                wsClient.connect()
            },
            onLogout = { logout() },
        )
        // Until this assignment, tokenRefresher, onAuthFailure, onKicked and onTokenExpired see
        // a null reference and do nothing. Any of those callbacks that fires earlier is dropped,
        // not queued.
        authRepo = authRepository

        // Every repository below reads the owner id at call time, falling back to "" with no
        // logged-in user, so one instance serves successive sessions.
        _userRepository = UserRepository(
            api = userApi,
            userDao = userDao,
            prefs = sessionPrefs,
            ownerIdProvider = { sessionPrefs.userId ?: "" },
        )

        // The friend repository also takes userApi in addition to its own friendApi.
        _friendRepository = FriendRepository(
            api = friendApi,
            userApi = userApi,
            friendDao = friendDao,
            requestDao = friendReqDao,
            ownerIdProvider = { sessionPrefs.userId ?: "" },
        )

        // The group repository writes to the conversation DAO as well as the group DAO.
        _groupRepository = GroupRepository(
            api = groupApi,
            groupDao = groupDao,
            conversationDao = conversationDao,
            ownerIdProvider = { sessionPrefs.userId ?: "" },
        )

        // Both ownerIdProvider and selfIdProvider resolve to the same stored userId. The
        // repository also holds the WsClient and the outbox so it can send through them.
        _messageRepository = MessageRepository(
            api = messageApi,
            uploadApi = uploadApi,
            messageDao = messageDao,
            conversationDao = conversationDao,
            ws = wsClient,
            outbox = outboxManager,
            ownerIdProvider = { sessionPrefs.userId ?: "" },
            selfIdProvider = { sessionPrefs.userId ?: "" },
        )

        // Conversations are fetched through messageApi, since no separate conversation API exists
        // here.
        _conversationRepository = ConversationRepository(
            api = messageApi,
            conversationDao = conversationDao,
            ownerIdProvider = { sessionPrefs.userId ?: "" },
        )

        // messageRepository already exists at this point. The callback reads it only when a batch
        // is applied. The conversation list is reloaded after each batch, so the server's unread
        // count stands whether the list's own refresh came before or after the batch.
        _syncRepository = SyncRepository(
            ws = wsClient,
            messageDao = messageDao,
            prefs = sessionPrefs,
            ownerIdProvider = { sessionPrefs.userId ?: "" },
            onSyncBatch = {
                BatchPersister(messageRepository)(it)
                runCatching { _refreshConversationsUseCase?.invoke() }
            },
        )

        // requireNotNull passes because _momentApi was assigned with the other APIs above.
        _momentRepository = MomentRepository(
            api = requireNotNull(_momentApi),
            ownerIdProvider = { sessionPrefs.userId ?: "" },
        )

        // ---- 动态更新仓库 ----
        _updateRepository = UpdateRepository(
            api = updateApi,
            http = httpClient,
        )

        // ---- UseCases ----
        // 依赖 Repository 实例，构造开销极低，直接 new 即可，无需 lazy
        _registerUseCase = RegisterUseCase(authRepository)
        // All four auth use cases share the one AuthRepository built above.
        _loginUseCase = LoginUseCase(authRepository)
        _autoLoginUseCase = AutoLoginUseCase(authRepository)
        _logoutUseCase = LogoutUseCase(authRepository)

        // The friend use cases all wrap the same FriendRepository.
        _searchUsersUseCase = SearchUsersUseCase(friendRepository)
        _sendFriendRequestUseCase = SendFriendRequestUseCase(friendRepository)
        _acceptFriendRequestUseCase = AcceptFriendRequestUseCase(friendRepository)
        _rejectFriendRequestUseCase = RejectFriendRequestUseCase(friendRepository)
        _deleteFriendUseCase = DeleteFriendUseCase(friendRepository)

        // The group use cases all wrap the same GroupRepository.
        _createGroupUseCase = CreateGroupUseCase(groupRepository)
        _inviteMembersUseCase = InviteMembersUseCase(groupRepository)
        _getGroupInfoUseCase = GetGroupInfoUseCase(groupRepository)
        _quitGroupUseCase = QuitGroupUseCase(groupRepository)

        // The message use cases wrap the shared MessageRepository. ClearConversationUseCase also
        // takes the ConversationRepository.
        _sendTextMessageUseCase = SendTextMessageUseCase(messageRepository)
        _sendMediaUseCase = SendMediaUseCase(messageRepository)
        _loadHistoryUseCase = LoadHistoryUseCase(messageRepository)
        _markReadUseCase = MarkReadUseCase(messageRepository)
        _sendTypingUseCase = SendTypingUseCase(messageRepository)
        _resendUseCase = ResendUseCase(messageRepository)
        _recallUseCase = RecallUseCase(messageRepository)
        _observeMessagesUseCase = ObserveMessagesUseCase(messageRepository)
        _clearConversationUseCase =
            ClearConversationUseCase(messageRepository, conversationRepository)
        // The sync use case is built here, but the WsClient onConnected callback builds its own
        // SyncOnConnected rather than using this field.
        _syncOnConnectedUseCase = SyncOnConnectedUseCase(syncRepository)
        // 会话列表刷新（进入/前台/收消息 共用，避免 UI 层 service locator）
        _refreshConversationsUseCase = RefreshConversationsUseCase(conversationRepository)
        // A single MomentUseCases object is built over the moment repository.
        _momentUseCases = MomentUseCases(momentRepository)

        // ---- 入向消息分发：WS 事件 → 各仓库的数据层落库 ----
        startInboundDispatcher(
            ws = wsClient,
            messageRepo = messageRepository,
            friendRepo = friendRepository,
            groupRepo = groupRepository,
            syncRepo = syncRepository,
            momentRepo = momentRepository,
        )
        // This is the one cleanup registered here, and init runs only once. The getters run when
        // the action fires, so it receives whatever WsClient and OutboxManager are current at
        // logout.
        registerCleanup {
            // 登出时断开 WS、停止 Outbox
            LogoutCleanup(wsClient, outboxManager)()
        }

        // 已保存的服务器地址变化时同步到 ServerConfig
        appScope.launch {
            // Collected for the life of appScope. distinctUntilChanged skips repeated values, and
            // a null value leaves the override untouched. Clearing still resets the server because
            // setServerBaseUrl calls setOverride(null) directly.
            settingsPrefs.serverBaseUrlFlow
                .distinctUntilChanged()
                .collect { url ->
                    url?.let { serverConfig.setOverride(it) }
                }
        }

        // The logged URL is a fixed string, not read from serverConfig.
        Logger.i(TAG, "init done, defaultUrl=https://server.example")
    }

    /**
     * 把 WS 入向事件路由到对应仓库的数据层方法：
     *      NEW_MESSAGE        → MessageRepository.persistIncoming（新消息时节流刷新会话列表）
     *      SYNC_BATCH         → SyncRepository.onSyncBatchInbound
     *      ACK / RECEIPT      → MessageRepository.applyAck/applyReceipt
     *      TYPING / RECALL    → MessageRepository.applyTyping/applyRecall
     *      FRIEND_*           → FriendRepository.applyRequestEvent / applyFriendEvent
     *      GROUP_EVENT        → GroupRepository.applyGroupEvent
     *      POST_* / MENTION   → MomentRepository.applyPost*
     *      ERROR              → fatal 且带 client_msg_id 时把该消息标记为失败
     */
    private fun startInboundDispatcher(
        ws: WsClient,
        messageRepo: MessageRepository,
        friendRepo: FriendRepository,
        groupRepo: GroupRepository,
        syncRepo: SyncRepository,
        momentRepo: MomentRepository,
    ) {
        // There is one collector for the lifetime of appScope. collect suspends on each envelope,
        // so envelopes are handled one at a time in arrival order.
        appScope.launch {
            // The collector runs on Dispatchers.Default, the dispatcher of appScope.
            ws.inbound.collect { envelope ->
                runCatching {
                    // runCatching keeps the collector alive: an envelope whose handling throws is
                    // logged with its type, and the next envelope is still processed.
                    dispatch(envelope, messageRepo, friendRepo, groupRepo, syncRepo, momentRepo)
                }.onFailure { e ->
                    Logger.w(TAG, "inbound dispatch fail. type=${envelope.type}: ${e.message}")
                }
            }
        }
    }

    /**
     * Besides the repositories passed in, this reads settingsPrefs, sessionPrefs,
     * conversationRepository and openConversationId from the container, so init must have
     * completed before it is called.
     */
    internal suspend fun dispatch(
        envelope: S2CEnvelope,
        messageRepo: MessageRepository,
        friendRepo: FriendRepository,
        groupRepo: GroupRepository,
        syncRepo: SyncRepository,
        momentRepo: MomentRepository,
    ) {
        // Types without a branch fall through to else and are dropped without a log.
        when (S2CType.fromWire(envelope.type)) {
            S2CType.NEW_MESSAGE -> {
                // In every branch, a payload that fails to decode to null makes the branch return
                // early and the event is skipped.
                val dto = WsGson.fromJsonObject(envelope.data, MessageDto::class.java)
                    ?: return
                // When persistIncoming returns false, neither a notification nor a conversation
                // refresh happens.
                val isNew = messageRepo.persistIncoming(dto)
                val settings = settingsPrefs.current()
                // All five conditions must hold: new message, notifications enabled, sender is not
                // the current user, conversation is not the open one, and not muted. For example,
                // a message for conversation c1 while openConversationId is c1 stays silent. A
                // missing conversation gives null, which counts as not muted.
                if (isNew && settings.messageNotify && dto.senderId != sessionPrefs.userId && dto.conversationId != openConversationId &&
                    conversationRepository.observeConversation(dto.conversationId).first()?.muted != true) {
                    // When the message has no text, a generic string resource is used as the
                    // notification body. The sound flag comes from the same settings snapshot.
                    NotificationHelper.notifyMessage(context, dto.conversationId, dto.senderNickname,
                        dto.text ?: context.getString(R.string.notify_new_message_text), sound = settings.soundEnabled)
                }
                // 新消息需要重排会话列表顺序，节流避免密集触发反复全量刷新
                if (isNew) {
                    // The throttle uses a strict greater-than. After a refresh at 10_000 ms, a
                    // message at 14_000 is skipped (difference 4_000) and one at 15_001 refreshes
                    // (difference 5_001). Since the start value is 0, the first new message always
                    // refreshes.
                    val now = System.currentTimeMillis()
                    if (now - lastConversationRefreshAt > CONV_REFRESH_THROTTLE_MS) {
                        lastConversationRefreshAt = now
                        // The field is read through the nullable reference inside runCatching, so
                        // a failing refresh does not abort the dispatch.
                        runCatching { _refreshConversationsUseCase?.invoke() }
                    }
                }
            }
            S2CType.SYNC_BATCH -> {
                val batch = WsGson.fromJsonObject(envelope.data, SyncBatchEvent::class.java)
                    ?: return
                // Paging continues in SyncRepository, which receives hasMore and nextSinceSeq with
                // the messages.
                syncRepo.onSyncBatchInbound(batch.messages, batch.hasMore, batch.nextSinceSeq)
            }
            S2CType.ACK -> {
                val ack = WsGson.fromJsonObject(envelope.data, AckData::class.java)
                    ?: return
                // The ack links the client's temporary message id to the server's seq, msgId and
                // timestamp.
                messageRepo.applyAck(ack.clientMsgId, ack.seq, ack.msgId, ack.serverTs)
            }
            S2CType.RECEIPT -> {
                val r = WsGson.fromJsonObject(envelope.data, ReceiptData::class.java)
                    ?: return
                // The receipt type and the seq list are passed through unchanged.
                messageRepo.applyReceipt(r.conversationId, r.type, r.msgSeqs)
            }
            S2CType.TYPING -> {
                val t = WsGson.fromJsonObject(envelope.data, TypingData::class.java)
                    ?: return
                // Typing state is handed to the message repository without being stored here.
                messageRepo.applyTyping(t.conversationId, t.typing)
            }
            S2CType.MESSAGE_RECALL -> {
                val r = WsGson.fromJsonObject(envelope.data, MessageRecallEvent::class.java)
                    ?: return
                // The server tells only the conversation's other members, so the recall is the peer's.
                messageRepo.applyRecall(r.conversationId, r.msgSeq, isSelf = false)
            }
            S2CType.FRIEND_REQUEST_EVENT -> {
                val fr = WsGson.fromJsonObject(envelope.data, FriendRequestEvent::class.java)
                    ?: return
                // Any action other than "accepted" or "rejected" is treated as a new request. Both
                // flags are then false, and accepted and rejected are passed as null rather
                // than false.
                val accepted = fr.action == "accepted"
                // For example, action "pending" leaves both flags false. That triggers the
                // new-request notification and passes null for both accepted and rejected.
                val rejected = fr.action == "rejected"

                // ---- 原生系统通知（仅「新申请」入账，接受/拒绝回执不打扰）----
                // 昵称由 WS 事件直接携带（FriendRequestEvent.fromNickname），
                // 即使该用户尚未拉取过资料也能立即推送。
                if (!accepted && !rejected && !fr.fromNickname.isNullOrBlank()) {
                    // A new request whose nickname is blank raises no notification but is still
                    // recorded by the call below.
                    NotificationHelper.notifyFriendRequest(
                        context = context,
                        requestId = fr.requestId,
                        fromNickname = fr.fromNickname,
                    )
                }

                // Every decoded friend-request event reaches the repository, whatever its action.
                friendRepo.applyRequestEvent(
                    requestId = fr.requestId,
                    fromUserId = fr.fromUserId,
                    fromNickname = fr.fromNickname,
                    fromAvatarKey = fr.fromAvatar,
                    message = fr.message,
                    createdAt = fr.createdAt,
                    accepted = if (accepted) true else null,
                    rejected = if (rejected) true else null,
                )
            }
            S2CType.FRIEND_EVENT -> {
                val fe = WsGson.fromJsonObject(envelope.data, FriendEvent::class.java)
                    ?: return
                // Every action other than "added" reaches the repository as added = false.
                val added = fe.action == "added"
                // The repository is called for every action, and added only selects between the
                // two paths.
                friendRepo.applyFriendEvent(
                    userId = fe.userId,
                    nickname = fe.nickname,
                    avatarKey = fe.avatar,
                    added = added,
                )
                // 新增好友事件 → 刷新会话列表
                if (added) {
                    // Only an added friend triggers a refresh, and it is not throttled like the
                    // one for new messages.
                    runCatching { _refreshConversationsUseCase?.invoke() }
                }
            }
            S2CType.GROUP_EVENT -> {
                val ge = WsGson.fromJsonObject(envelope.data, GroupEvent::class.java)
                    ?: return
                // The action string goes to the repository unchanged, and this code does not
                // filter it.
                groupRepo.applyGroupEvent(ge.action, ge.groupId, ge.groupName, ge.memberIds)
            }
            S2CType.POST_NEW -> {
                val p = WsGson.fromJsonObject(envelope.data, PostNewEvent::class.java)
                    ?: return
                // The moment branches below each forward the decoded fields to one
                // MomentRepository method.
                momentRepo.applyPostNew(p.post)
            }
            S2CType.POST_DELETED -> {
                val p = WsGson.fromJsonObject(envelope.data, PostDeletedEvent::class.java)
                    ?: return
                momentRepo.applyPostDeleted(p.postId)
            }
            S2CType.POST_LIKED -> {
                val p = WsGson.fromJsonObject(envelope.data, PostLikeEvent::class.java)
                    ?: return
                // Liked and unliked events share the PostLikeEvent payload and both pass the
                // server's likeCount.
                momentRepo.applyPostLiked(p.postId, p.likeCount)
            }
            S2CType.POST_UNLIKED -> {
                val p = WsGson.fromJsonObject(envelope.data, PostLikeEvent::class.java)
                    ?: return
                momentRepo.applyPostUnliked(p.postId, p.likeCount)
            }
            S2CType.POST_COMMENTED -> {
                val p = WsGson.fromJsonObject(envelope.data, PostCommentedEvent::class.java)
                    ?: return
                // The comment object and the new total comment count are passed together.
                momentRepo.applyPostCommented(p.postId, p.comment, p.commentCount)
            }
            S2CType.POST_MENTION -> {
                val p = WsGson.fromJsonObject(envelope.data, PostMentionEvent::class.java)
                    ?: return
                // Named arguments keep the two user ids from being swapped.
                momentRepo.applyPostMention(
                    postId = p.postId,
                    commentId = p.commentId,
                    fromUserId = p.fromUserId,
                    mentionedUserId = p.mentionedUserId,
                    content = p.content,
                )
            }
            S2CType.ERROR -> {
                val err = WsGson.fromJsonObject(envelope.data, ErrorEvent::class.java)
                    ?: return
                // Non-fatal errors, and fatal errors without a client message id, are ignored.
                if (err.fatal && !err.clientMsgId.isNullOrBlank()) {
                    messageRepo.markFailed(err.clientMsgId)
                }
            }
            else -> Unit
        }
    }

    /**
     * 用户在登录页覆盖服务器地址后调用。
     *
     * 空值恢复默认地址；URL 无法规范化时返回 false，不入库不切换，保持当前 URL 不变。
     */
    suspend fun setServerBaseUrl(url: String?): Boolean {
        // Null, empty and whitespace-only input all restore the default address.
        if (url.isNullOrBlank()) {
            // 用户清空 = 恢复默认
            settingsPrefs.setServerBaseUrl(null)
            // The override is cleared directly because the settings collector ignores null values.
            serverConfig.setOverride(null)
            return true
        }
        // When normalize returns null, the method returns false before anything is persisted or
        // changed.
        val normalized = serverConfig.normalize(url) ?: return false
        // The value is stored before it is applied. The settings collector then also sees the new
        // value and passes the same string to setOverride again.
        settingsPrefs.setServerBaseUrl(normalized)
        serverConfig.setOverride(normalized)
        // Only the host is logged, not the full URL.
        Logger.i(TAG, "server url updated host=${Uri.parse(normalized).host}")
        return true
    }

    /**
     * 登录后启动 Outbox 并连接 WS；尚未初始化时什么也不做。
     */
    fun onLoggedIn() {
        // The ?. calls make both steps no-ops before init. start may already have run in init and
        // in onLogin, so repeated calls here are expected.
        _outboxManager?.start()
        // The outbox is started first and then the socket connects, the same order used in
        // AuthRepository's onLogin.
        _wsClient?.connect()
    }

}
