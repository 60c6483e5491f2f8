/*
 * Keeps the local group cache and its group conversations in step with the group API. Each write
 * method calls the API first and touches the local tables only on success; a failure is passed
 * back unchanged. Pushed group events arrive through applyGroupEvent and take the same local
 * paths, and member_removed or member_added fall back to refreshGroupInfo for the full roster.
 * Group rows and group conversations are tied by an id derived from the group id, so repeated
 * writes update one row. Callers learn of joins and leaves through onGroupChanged, which runs
 * after the local writes.
 */
package com.lantezo.app.data.repository

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.local.dao.ConversationDao
import com.lantezo.app.data.local.dao.GroupDao
import com.lantezo.app.data.local.entity.ConversationEntity
import com.lantezo.app.data.local.entity.GroupEntity
import com.lantezo.app.data.local.entity.GroupMemberEntity
import com.lantezo.app.data.remote.GroupApi
import com.lantezo.app.data.remote.model.GroupCreateReq
import com.lantezo.app.data.remote.model.GroupInviteReq
import com.lantezo.app.data.remote.model.GroupUpdateReq
import com.lantezo.app.domain.model.Group
import com.lantezo.app.domain.model.GroupMember
import com.lantezo.app.domain.model.toDomain
import com.lantezo.app.domain.model.toEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * 群聊仓库。
 *
 * 写方法返回 ApiResult；创建成功后写入群 entity + 群会话，并通过 onGroupChanged 通知。
 */
class GroupRepository(
    private val api: GroupApi,
    private val groupDao: GroupDao,
    private val conversationDao: ConversationDao,
    private val ownerIdProvider: () -> String,
    private val onGroupChanged: suspend (groupId: String, joined: Boolean) -> Unit = { _, _ -> },
) {
    // Used only by the log line in refreshGroupInfo.
    private val tag = "GroupRepo"

    /** 当前用户的群聊列表。 */
    fun observeMyGroups(): Flow<List<Group>> =
        groupDao.observeMyGroups(ownerIdProvider()).map { rows -> rows.map(GroupEntity::toDomain) }

    // Emits null while the DAO has no row for this id, and again if the row goes away.
    fun observeGroup(groupId: String): Flow<Group?> =
        groupDao.observeGroup(groupId).map { it?.toDomain() }

    fun observeMembers(groupId: String): Flow<List<GroupMember>> =
        groupDao.observeMembers(groupId).map { rows -> rows.map(GroupMemberEntity::toDomain) }

    /** 创建群聊；成功后写入本地并通知 onGroupChanged。 */
    suspend fun createGroup(name: String, memberIds: List<String>): ApiResult<Group> =
        withContext(Dispatchers.IO) {
            // A blank account id fails with NO_OWNER before any network call, so nothing is
            // written locally.
            val ownerId = ownerIdProvider()
            if (ownerId.isBlank()) {
                return@withContext ApiResult.Failure("NO_OWNER", "未登录")
            }
            // On failure no local row is written and no callback runs.
            when (val r = api.create(GroupCreateReq(name = name, memberIds = memberIds))) {
                is ApiResult.Success -> {
                    // The group comes from the server response, not from the arguments, so its
                    // name and fields are whatever the server stored.
                    val entity = r.data.group.toEntity(ownerIdProvider())
                    groupDao.upsert(entity)
                    upsertGroupConversation(entity)
                    // The local writes have already happened by now, so an exception from the
                    // callback is swallowed rather than turning a created group into a failure.
                    runCatching { onGroupChanged(entity.id, true) }   // 新群 → 通知加入
                    ApiResult.Success(entity.toDomain())
                }
                is ApiResult.Failure -> r
            }
        }

    /** 邀请群成员；返回新增条数。 */
    suspend fun inviteMembers(groupId: String, memberIds: List<String>): ApiResult<Int> =
        withContext(Dispatchers.IO) {
            // Only the count of added ids comes back; the local member table is not touched, so
            // the roster shows the new members after refreshGroupInfo.
            when (val r = api.invite(groupId, GroupInviteReq(memberIds = memberIds))) {
                is ApiResult.Success -> ApiResult.Success(r.data.added.size)
                is ApiResult.Failure -> r
            }
        }

    /**
     * 拉取群详情并刷新本地群成员表。
     * 成功 → upsert 群 entity + 全量替换群成员表，返回更新后的 [Group]；失败原样透传。
     */
    suspend fun refreshGroupInfo(groupId: String): ApiResult<Group> =
        withContext(Dispatchers.IO) {
            when (val r = api.detail(groupId)) {
                is ApiResult.Success -> {
                    // Both the group row and the member rows use the server's data; the account id
                    // goes to toEntity for the group row only.
                    val group = r.data.group.toEntity(ownerIdProvider())
                    groupDao.upsert(group)
                    val members = r.data.members.map { it.toEntity(groupId) }
                    // Clearing before the upsert drops members the server no longer lists. With
                    // local A, B, C and a response of A, B, C is gone afterwards; an empty
                    // response leaves the group with no member rows.
                    groupDao.clearMembers(groupId)
                    groupDao.upsertMembers(members)
                    Logger.i(tag, "群信息刷新 groupId=$groupId members=${members.size}")
                    ApiResult.Success(group.toDomain())
                }
                is ApiResult.Failure -> r
            }
        }

    /** 拉取当前用户所在群列表，写入本地缓存。 */
    suspend fun refreshMyGroups(): ApiResult<Int> =
        withContext(Dispatchers.IO) {
            when (val r = api.mine()) {
                is ApiResult.Success -> {
                    // One getGroup read per listed group, used to carry the cached ownerId and
                    // announcement into the new row.
                    val entities = r.data.items.map {
                        val cached = groupDao.getGroup(it.id)
                        GroupEntity(
                            id = it.id,
                            name = it.name,
                            ownerId = cached?.ownerId ?: "",  // mine[] 不带 ownerId；保留本地已知的
                            avatarKey = it.avatarKey,
                            announcement = cached?.announcement ?: "",
                            memberCount = it.memberCount,
                            updatedAt = it.lastMsgAt ?: 0L,
                            localOwnerId = ownerIdProvider(),
                        )
                    }
                    // Groups missing from the response stay in the cache; mine[] carries no
                    // announcement either, so the cached one is kept.
                    groupDao.upsertAll(entities)
                    // Counts every listed group, including those that were already cached.
                    ApiResult.Success(entities.size)
                }
                is ApiResult.Failure -> r
            }
        }

    /** 更新群聊资料。 */
    suspend fun updateGroup(
        groupId: String,
        name: String? = null,
        announcement: String? = null,
        avatarKey: String? = null,
    ): ApiResult<Group> = withContext(Dispatchers.IO) {
        // The returned and stored group is the server's copy after the update.
        when (val r = api.update(groupId, GroupUpdateReq(name, announcement, avatarKey))) {
            is ApiResult.Success -> {
                val entity = r.data.group.toEntity(ownerIdProvider())
                groupDao.upsert(entity)
                // The group conversation follows the new name and avatar.
                upsertGroupConversation(entity)
                ApiResult.Success(entity.toDomain())
            }
            is ApiResult.Failure -> r
        }
    }

    /** 退群：成功后清掉本地群成员行并通知 onGroupChanged。 */
    suspend fun quitGroup(groupId: String): ApiResult<Unit> = withContext(Dispatchers.IO) {
        // A failed quit leaves the local group, members and conversation as they were.
        when (val r = api.quit(groupId)) {
            is ApiResult.Failure -> r
            is ApiResult.Success -> {
                // Local cleanup runs before the callback, so a listener sees the group already
                // marked left.
                removeLocalGroup(groupId)
                runCatching { onGroupChanged(groupId, false) }   // 退群 → 通知离开
                ApiResult.Success(Unit)
            }
        }
    }

    /**
     * 把一条群事件应用到本地：
     * - created / member_added → 写群 entity + 群会话
     * - renamed → 只更新已有群的 name 和 updatedAt
     * - member_removed 且 memberIds 为空 / dismissed → removeLocalGroup
     */
    suspend fun applyGroupEvent(
        action: String,
        groupId: String,
        groupName: String?,
        memberIds: List<String>,
    ) {
        withContext(Dispatchers.IO) {
            val ownerId = ownerIdProvider()
            // Events that arrive with no signed-in account are dropped without a trace.
            if (ownerId.isBlank()) return@withContext
            when (action) {
                "member_removed" -> {
                    // An empty memberIds means the local account left; otherwise the roster is fetched again.
                    if (memberIds.isEmpty()) {
                        removeLocalGroup(groupId)
                    } else {
                        // The refresh result is ignored; if it fails the local roster stays as it
                        // was.
                        refreshGroupInfo(groupId)
                    }
                }
                "dismissed" -> removeLocalGroup(groupId)
                "renamed" -> {
                    // 只更新 name（保留 ownerId/announcement 等旧值）；本地无此群则跳过
                    val existing = groupDao.getGroup(groupId) ?: return@withContext
                    // A null groupName keeps the old name, but updatedAt still moves to now.
                    groupDao.upsert(
                        existing.copy(
                            name = groupName ?: existing.name,
                            updatedAt = System.currentTimeMillis(),
                        ),
                    )
                    val convId = ConversationEntity.groupId(groupId)
                    // Only an existing conversation gets the new title; none is created here, and
                    // its avatar is kept.
                    conversationDao.observe(ownerId, convId).first()?.let { conversationDao.upsert(it.copy(title = groupName ?: it.title)) }
                }
                // member_added / created：写群 entity + 群会话；member_added 再拉一次成员表
                "member_added", "created" -> {
                    val existing = groupDao.getGroup(groupId)
                    // A group unknown locally starts with an empty name (if groupName is null), an
                    // empty ownerId and announcement, and no avatar.
                    val entity = GroupEntity(
                        id = groupId,
                        name = groupName ?: existing?.name ?: "",
                        ownerId = existing?.ownerId ?: "",          // 保留旧值
                        avatarKey = existing?.avatarKey,
                        announcement = existing?.announcement ?: "",
                        memberCount = if (memberIds.isNotEmpty()) memberIds.size else (existing?.memberCount ?: 0),
                        updatedAt = System.currentTimeMillis(),
                        localOwnerId = ownerId,
                    )
                    groupDao.upsert(entity)
                    upsertGroupConversation(entity)
                    // Runs after the local write, so the server's detail overwrites the
                    // placeholder fields; created events get no refresh and keep them.
                    if (action == "member_added") refreshGroupInfo(groupId)
                }
                else -> Unit
            }
        }
    }

    private suspend fun upsertGroupConversation(group: GroupEntity) {
        val ownerId = ownerIdProvider()
        // Without an account there is no owner for the row, so nothing is written.
        if (ownerId.isBlank()) return
        // The conversation id comes from the group id, so repeated calls write one row. An existing
        // row takes only the group's name and avatar and keeps its unread count, last message,
        // draft, pinned and muted state.
        val convId = ConversationEntity.groupId(group.id)
        // first() takes the current value of the observing flow once and then stops collecting.
        val existing = conversationDao.observe(ownerId, convId).first()
        // A new row gets type "group", the group id, and the group's name and avatar, with the
        // remaining fields at fixed start values.
        conversationDao.upsert(
            existing?.copy(title = group.name, avatarKey = group.avatarKey) ?: ConversationEntity(
                convId,
                ownerId,
                "group",
                group.id,
                group.name,
                group.avatarKey,
                "",
                System.currentTimeMillis(),
                0L,
                0,
                "",
                false,
                false,
            ),
        )
    }

    // The conversation row is left in place; the group row stays, marked left, so observeMyGroups drops it.
    private suspend fun removeLocalGroup(groupId: String) {
        // Members are cleared even when no group row exists; in that case nothing is marked left.
        groupDao.clearMembers(groupId)
        groupDao.getGroup(groupId)?.let { groupDao.upsert(it.copy(status = "left")) }
    }
}
