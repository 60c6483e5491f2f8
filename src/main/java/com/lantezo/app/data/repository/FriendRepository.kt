/*
 * Keeps the signed-in owner's friend list and friend-request inbox and outbox in local DAOs in
 * step with the server. The read methods return DAO flows filtered by the owner id from
 * ownerIdProvider and mapped to domain models. The refresh methods fetch lists over FriendApi and
 * upsert them. Write actions call REST first and change local tables only on success; a remote
 * failure is returned as-is. Pushed events are written straight to the local tables,
 * onFriendChanged is called after friend additions and removals with its exceptions swallowed, and
 * API and DAO work runs on Dispatchers.IO.
 */
package com.lantezo.app.data.repository

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.util.Logger
import com.lantezo.app.core.util.Pinyin
import com.lantezo.app.data.local.dao.FriendDao
import com.lantezo.app.data.local.dao.FriendRequestDao
import com.lantezo.app.data.local.entity.FriendEntity
import com.lantezo.app.data.local.entity.FriendRequestEntity
import com.lantezo.app.data.remote.FriendApi
import com.lantezo.app.data.remote.UserApi
import com.lantezo.app.data.remote.model.FriendRequestCreateReq
import com.lantezo.app.domain.model.FriendRequest
import com.lantezo.app.domain.model.FriendRequestDirection
import com.lantezo.app.domain.model.User
import com.lantezo.app.domain.model.toDomain
import com.lantezo.app.domain.model.toEntity
import com.lantezo.app.domain.model.toEntityDirection
import com.lantezo.app.domain.model.toUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 好友仓库：列表 / 发件箱 / 搜索 / 发起 / 同意 / 拒绝 / 删除。
 *
 * - 写动作（发起/同意/拒绝）走 REST，成功后更新本地；
 * - 由 [applyFriendEvent] / [applyRequestEvent] 应用推送来的事件。
 */
class FriendRepository(
    private val api: FriendApi,
    private val userApi: UserApi,
    private val friendDao: FriendDao,
    private val requestDao: FriendRequestDao,
    private val ownerIdProvider: () -> String,
    private val onFriendChanged: suspend (userId: String, added: Boolean) -> Unit = { _, _ -> },
) {
    private val tag = "FriendRepo"

    // ── 读 ──

    fun observeFriends(): Flow<List<User>> =
        friendDao.observeAll(ownerIdProvider()).map { it.map(FriendEntity::toUser) }

    // The owner id is read once, when this is called, so the returned flow stays tied to that
    // owner even if the provider later returns another id.
    fun observeIncomingRequests(): Flow<List<FriendRequest>> =
        requestDao.observeIncoming(ownerIdProvider()).map { it.map(FriendRequestEntity::toDomain) }

    fun observeOutgoingRequests(): Flow<List<FriendRequest>> =
        requestDao.observeOutgoing(ownerIdProvider()).map { it.map(FriendRequestEntity::toDomain) }

    /** 未处理申请数。 */
    fun observeIncomingCount(): Flow<Int> =
        requestDao.observeIncomingCount(ownerIdProvider())

    /** 是否已是某用户好友。 */
    fun observeIsFriend(userId: String): Flow<Boolean> =
        friendDao.observe(ownerIdProvider(), userId).map { it != null }

    // ── 拉取并落库 ──

    suspend fun refreshFriends(): ApiResult<Int> = withContext(Dispatchers.IO) {
        val ownerId = ownerIdProvider()
        // With no owner, this fails with NO_OWNER before any network call, so nothing is written
        // under a blank owner id.
        if (ownerId.isBlank()) return@withContext ApiResult.Failure("NO_OWNER", "未登录")
        when (val r = api.list()) {
            is ApiResult.Success -> {
                // The index initial comes from remark when it is non-null and from nickname only
                // when remark is null, since the elvis operator falls back only on null.
                val entities = r.data.items.map { dto ->
                    dto.toEntity(ownerId, Pinyin.initial(dto.remark ?: dto.nickname).toString())
                }
                // This only upserts, so friends that are stored locally but missing from the
                // response are kept.
                friendDao.upsertAll(entities)
                Logger.i(tag, "好友列表刷新 ${entities.size} 条")
                // The result is the number of rows written; for example, 3 items from the server
                // give Success(3).
                ApiResult.Success(entities.size)
            }
            is ApiResult.Failure -> r
        }
    }

    /** 刷新收/发件箱；[direction] 为 IN/OUT。 */
    suspend fun refreshRequests(direction: FriendRequestDirection): ApiResult<Int> =
        withContext(Dispatchers.IO) {
            val ownerId = ownerIdProvider()
            if (ownerId.isBlank()) return@withContext ApiResult.Failure("NO_OWNER", "未登录")
            // IN maps to "in" and every other direction maps to "out".
            val wireDirection = if (direction == FriendRequestDirection.IN) "in" else "out"
            when (val r = api.requests(wireDirection)) {
                is ApiResult.Success -> {
                    // The caller's direction is stored on each row, and that decides whether the
                    // row shows up in observeIncoming or observeOutgoing.
                    val entities = r.data.items.map { it.toEntity(ownerId, direction) }
                    requestDao.upsertAll(entities)
                    ApiResult.Success(entities.size)
                }
                is ApiResult.Failure -> r
            }
        }

    /** 依次刷新收件箱与发件箱。 */
    suspend fun refreshAllRequests() {
        // Both results are discarded, and the OUT refresh runs even when the IN refresh fails.
        refreshRequests(FriendRequestDirection.IN)
        refreshRequests(FriendRequestDirection.OUT)
    }

    // ── 搜索 ──

    /** 搜索用户。空查询返回空列表。 */
    suspend fun searchUsers(query: String, limit: Int = 20): ApiResult<List<User>> =
        withContext(Dispatchers.IO) {
            // A blank query returns an empty success without calling the server; any other query
            // is trimmed before it is sent.
            if (query.isBlank()) return@withContext ApiResult.Success(emptyList())
            when (val r = userApi.search(query.trim(), limit)) {
                is ApiResult.Success -> ApiResult.Success(r.data.items.map { it.toDomain() })
                is ApiResult.Failure -> r
            }
        }

    // ── 发起 / 同意 / 拒绝 / 删除 ──

    suspend fun sendFriendRequest(userId: String, message: String? = null): ApiResult<Unit> =
        withContext(Dispatchers.IO) {
            val ownerId = ownerIdProvider()
            if (ownerId.isBlank()) return@withContext ApiResult.Failure("NO_OWNER", "未登录")
            when (val r = api.createRequest(FriendRequestCreateReq(userId, message))) {
                is ApiResult.Success -> {
                    // 将新申请写入发件箱；写入失败只记日志，不影响结果。
                    runCatching {
                        // The outbox row puts the target user in fromUserId, with an empty
                        // nickname and no avatar; a missing status becomes "pending" and a missing
                        // createdAt becomes the current time in milliseconds.
                        val req = r.data.request
                        requestDao.upsert(
                            FriendRequestEntity(
                                id = req.id, ownerId = ownerId,
                                fromUserId = req.toUserId, fromNickname = "",
                                fromAvatarKey = null,
                                message = req.message ?: "",
                                direction = FriendRequestDirection.OUT.toEntityDirection(),
                                status = req.status ?: "pending",
                                createdAt = req.createdAt ?: System.currentTimeMillis(),
                            )
                        )
                    }.onFailure { Logger.w(tag, "写入发件箱失败", it) }
                    // Success is reported even when the local outbox write failed, because
                    // runCatching only logs that error.
                    ApiResult.Success(Unit)
                }
                is ApiResult.Failure -> r
            }
        }

    /** 同意申请。成功后插入好友并通知好友关系变化。 */
    suspend fun acceptFriendRequest(requestId: String): ApiResult<String?> =
        withContext(Dispatchers.IO) {
            // Unlike the refresh and send methods, this does not check for a blank owner before
            // calling the server.
            when (val r = api.accept(requestId)) {
                is ApiResult.Success -> {
                    // The request row is marked accepted by id alone, whether or not the server
                    // returned a friend.
                    requestDao.updateStatus(requestId, "accepted")
                    val friend = r.data.friend
                    // When the response has no friend, nothing is inserted and the callback is not
                    // called, but the conversation id is still returned.
                    if (friend != null) {
                        friendDao.upsert(friend.toEntity(ownerIdProvider(), Pinyin.initial(friend.remark ?: friend.nickname).toString()))
                        // 通知好友关系变化；回调异常被忽略。
                        runCatching { onFriendChanged(friend.id, true) }
                    }
                    // The conversation id can be null, which is why the result type is String?.
                    ApiResult.Success(r.data.conversationId)
                }
                is ApiResult.Failure -> r
            }
        }

    suspend fun rejectFriendRequest(requestId: String): ApiResult<Unit> =
        withContext(Dispatchers.IO) {
            when (val r = api.reject(requestId)) {
                is ApiResult.Success -> {
                    // The request row is kept with status "rejected" instead of being deleted.
                    requestDao.updateStatus(requestId, "rejected")
                    ApiResult.Success(Unit)
                }
                is ApiResult.Failure -> r
            }
        }

    suspend fun deleteFriend(userId: String): ApiResult<Unit> =
        withContext(Dispatchers.IO) {
            when (val r = api.delete(userId)) {
                is ApiResult.Success -> {
                    // The local row is removed only after the server confirms, so a failed delete
                    // leaves the local list unchanged.
                    friendDao.delete(ownerIdProvider(), userId)
                    // A failing callback cannot turn the completed deletion into an error.
                    runCatching { onFriendChanged(userId, false) }
                    ApiResult.Success(Unit)
                }
                is ApiResult.Failure -> r
            }
        }

    // ── 事件 ──

    /** 应用好友变更事件：added 插入，否则删除。 */
    suspend fun applyFriendEvent(userId: String, nickname: String?, avatarKey: String?, added: Boolean) =
        withContext(Dispatchers.IO) {
            val ownerId = ownerIdProvider()
            if (ownerId.isBlank()) return@withContext
            if (added) {
                // The existing row is read so that username, remark and createdAt, which the event
                // does not carry, survive the upsert.
                val existing = friendDao.byIds(ownerId, listOf(userId)).firstOrNull()
                // Non-null nickname and avatar from the event win over the stored values. The
                // initial follows the same nickname, so an event with a null nickname keeps the
                // stored nickname's initial.
                friendDao.upsert(
                    FriendEntity(
                        ownerId = ownerId, id = userId,
                        username = existing?.username ?: "",
                        nickname = nickname ?: existing?.nickname ?: "",
                        avatarKey = avatarKey ?: existing?.avatarKey,
                        remark = existing?.remark ?: "",
                        pinyinInitial = (Pinyin.initial(nickname ?: existing?.nickname)).toString(),
                        createdAt = existing?.createdAt ?: System.currentTimeMillis(),
                    )
                )
            } else {
                // Deleting a friend who is not stored is allowed, and the callback below still
                // runs.
                friendDao.delete(ownerId, userId)
            }
            // The callback runs for both additions and removals, whether or not the local row
            // changed.
            runCatching { onFriendChanged(userId, added) }
        }

    /** 应用好友申请事件。 */
    suspend fun applyRequestEvent(
        requestId: String,
        fromUserId: String,
        fromNickname: String?,
        fromAvatarKey: String?,
        message: String?,
        createdAt: Long,
        accepted: Boolean? = null,
        rejected: Boolean? = null,
    ) = withContext(Dispatchers.IO) {
        val ownerId = ownerIdProvider()
        if (ownerId.isBlank()) return@withContext
        // accepted is checked first, so if both flags are true the request is marked accepted.
        when {
            accepted == true -> requestDao.updateStatus(requestId, "accepted")
            // If neither flag is true, including when both are null or false, the request is
            // upserted as a new incoming pending request with the event's fields.
            rejected == true -> requestDao.updateStatus(requestId, "rejected")
            else -> requestDao.upsert(
                FriendRequestEntity(
                    id = requestId, ownerId = ownerId,
                    fromUserId = fromUserId,
                    fromNickname = fromNickname ?: "",
                    fromAvatarKey = fromAvatarKey,
                    message = message ?: "",
                    direction = FriendRequestEntity.DIRECTION_INCOMING, // 收到的新申请
                    status = "pending",
                    createdAt = createdAt,
                )
            )
        }
    }
}
