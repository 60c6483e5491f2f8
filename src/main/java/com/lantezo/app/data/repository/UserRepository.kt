/*
 * Keeps a local user cache in step with the remote user API. Search and detail fetches run on the
 * IO dispatcher, write the returned users into the DAO and return domain models, while remote
 * failures pass through unchanged. A profile update also copies nickname and avatar key into
 * SessionPrefs. applyAvatarKey stores a new key in prefs, then patches the cached row of the user
 * id held there. A failed cache write never turns a successful remote result into a failure.
 */
package com.lantezo.app.data.repository

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.util.Logger
import com.lantezo.app.data.local.dao.UserDao
import com.lantezo.app.data.local.prefs.SessionPrefs
import com.lantezo.app.data.remote.UserApi
import com.lantezo.app.data.remote.model.UpdateMeReq
import com.lantezo.app.domain.model.User
import com.lantezo.app.domain.model.toDomain
import com.lantezo.app.domain.model.toEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 用户仓库：
 *  - 用户的本地缓存（观察式 + 拉取式）；
 *  - 搜索用户（结果也写入缓存）；
 *  - 自己资料更新（昵称 / 简介 / 头像）后同步刷新 SessionPrefs；
 *  - 头像换完之后通过 [applyAvatarKey] 把新 key 写到 SessionPrefs；
 *  - 通过 [cachedUser] 读取本地缓存。
 */
class UserRepository(
    private val api: UserApi,
    private val userDao: UserDao,
    private val prefs: SessionPrefs,
    private val ownerIdProvider: () -> String,
) {
    private val tag = "UserRepo"

    /** 观察某个用户的本地缓存。 */
    fun observeUser(userId: String): Flow<User?> =
        userDao.observe(userId).map { it?.toDomain() }

    /** 关键字搜索。返回的用户也写入本地缓存。 */
    suspend fun searchUsers(query: String, limit: Int = 20): ApiResult<List<User>> =
        withContext(Dispatchers.IO) {
            // A blank or whitespace-only query returns an empty success without calling the API;
            // otherwise the trimmed query is sent, so "  ann " searches "ann".
            if (query.isBlank()) return@withContext ApiResult.Success(emptyList())
            when (val r = api.search(query.trim(), limit)) {
                is ApiResult.Success -> {
                    val items = r.data.items
                    // Caching is wrapped in runCatching, so a DAO error is only logged and the
                    // fetched items are still returned.
                    runCatching { userDao.upsertAll(items.map { it.toEntity() }) }
                        .onFailure { Logger.w(tag, "缓存搜索结果失败", it) }
                    ApiResult.Success(items.map { it.toDomain() })
                }
                is ApiResult.Failure -> r
            }
        }

    /** 拉取指定用户的对外资料，并写入缓存。 */
    suspend fun refreshUser(userId: String): ApiResult<User> =
        withContext(Dispatchers.IO) {
            when (val r = api.detail(userId)) {
                is ApiResult.Success -> {
                    runCatching { userDao.upsert(r.data.toEntity()) }
                        .onFailure { Logger.w(tag, "缓存用户详情失败", it) }
                    ApiResult.Success(r.data.toDomain())
                }
                is ApiResult.Failure -> r
            }
        }

    /**
     * 更新自己资料；成功后同步刷新 SessionPrefs（昵称 / 头像）。
     * 缓存写入失败时忽略。
     */
    suspend fun updateMe(
        nickname: String? = null,
        bio: String? = null,
        avatarKey: String? = null,
    ): ApiResult<User> = withContext(Dispatchers.IO) {
        val req = UpdateMeReq(nickname = nickname, bio = bio, avatarKey = avatarKey)
        when (val r = api.updateMe(req)) {
            is ApiResult.Success -> {
                val user = r.data.user
                // A failed upsert here is dropped without logging, and the prefs below are still
                // updated.
                runCatching { userDao.upsert(user.toEntity()) }
                prefs.nickname = user.nickname
                prefs.avatarKey = user.avatarKey
                ApiResult.Success(user.toDomain())
            }
            is ApiResult.Failure -> r
        }
    }

    /** 头像上传后调用：把新 key 同步到 prefs 和本地缓存；返回缓存是否更新成功。 */
    suspend fun applyAvatarKey(key: String): Boolean = withContext(Dispatchers.IO) {
        // The key is written before the checks below, so prefs change even when the method returns
        // false.
        prefs.avatarKey = key
        // 同步覆盖本地 owner 行（如果有）
        val owner = prefs.userId
        if (owner.isNullOrBlank()) return@withContext false
        // Returns false when the owner has no cached row; an existing row is updated, but a
        // missing one is not created.
        val existing = userDao.byId(owner) ?: return@withContext false
        runCatching { userDao.upsert(existing.copy(avatarKey = key)) }
            .onFailure { Logger.w(tag, "刷新头像缓存失败", it) }
            .isSuccess
    }

    /** 直接读取本地缓存（不发起网络请求）。 */
    suspend fun cachedUser(userId: String): User? = withContext(Dispatchers.IO) {
        // Reads the DAO only, so the result is null for a user who was never cached.
        userDao.byId(userId)?.toDomain()
    }
}
