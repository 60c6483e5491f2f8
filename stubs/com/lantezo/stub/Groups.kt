// Stand-in for the LanteZo chat server, used by the tests and the start: groups (create with friends as
// members, the caller's own groups, info, invite, quit, owner's update) and their group_event pushes.
package com.lantezo.stub

/** Groups with their members; the creator is the owner. The chats ask this part for group membership. */
class Groups(private val accounts: Accounts, private val friends: Friends, private val hub: WsHub) {
    /** One group; [members] holds the owner first, then the others in joining order. */
    class Group(
        val id: String,
        var name: String,
        val ownerId: String,
        val members: MutableSet<String>,
        val createdAt: Long,
        var avatarKey: String? = null,
        var announcement: String? = null,
        var updatedAt: Long = createdAt,
    )

    /** Groups by id, in creation order. */
    val groups = LinkedHashMap<String, Group>()
    private var nextGroup = 0

    /** The group of [id], or null. */
    operator fun get(id: String): Group? = groups[id]

    /** Registers the /api/groups routes; mine comes before `{groupId}`. */
    fun install(router: Router) {
        router.add("POST", "/api/groups") { c ->
            val owner = c.session.userId
            val name = c.str("name")?.trim().orEmpty().ifEmpty { throw StubError(400, "1001", "群名不能为空") }
            val invited = friendsToAdd(owner, c)
            val g = Group("g${++nextGroup}", name, owner, (listOf(owner) + invited).toMutableSet(), System.currentTimeMillis())
            groups[g.id] = g
            g.members.forEach { event(it, g, "created", owner) }
            mapOf("group" to groupJson(g), "conversationId" to "g:${g.id}")
        }
        router.add("GET", "/api/groups/mine") { c ->
            val me = c.session.userId
            mapOf("items" to groups.values.filter { me in it.members }.map {
                mapOf("id" to it.id, "name" to it.name, "avatarKey" to it.avatarKey, "memberCount" to it.members.size)
            })
        }
        router.add("GET", "/api/groups/{groupId}") { c ->
            val g = joined(c)
            mapOf("group" to groupJson(g), "members" to g.members.map {
                val u = accounts.users[it]
                mapOf(
                    "userId" to it, "nickname" to u?.nickname.orEmpty(), "avatarKey" to u?.avatarKey,
                    "role" to if (it == g.ownerId) "owner" else "member",
                )
            })
        }
        router.add("POST", "/api/groups/{groupId}/members") { c ->
            val g = joined(c)
            val added = friendsToAdd(c.session.userId, c) - g.members
            g.members += added
            if (added.isNotEmpty()) g.members.forEach { event(it, g, "member_added", c.session.userId) }
            mapOf("added" to added, "memberCount" to g.members.size)
        }
        router.add("DELETE", "/api/groups/{groupId}/members/me") { c ->
            val g = joined(c)
            val me = c.session.userId
            if (me == g.ownerId) throw StubError(403, "4002", "群主不能退出群聊")
            g.members -= me
            // The one who left sees no members any more; the rest see who is left.
            event(me, g, "member_removed", me, emptyList())
            g.members.forEach { event(it, g, "member_removed", me) }
            mapOf("ok" to true)
        }
        router.add("PATCH", "/api/groups/{groupId}") { c ->
            val g = joined(c)
            if (c.session.userId != g.ownerId) throw StubError(403, "4002", "只有群主可以修改群资料")
            val name = c.str("name")?.trim()?.ifEmpty { throw StubError(400, "1001", "群名不能为空") }
            c.str("announcement")?.let { g.announcement = it }
            c.str("avatarKey")?.let { g.avatarKey = it }
            g.updatedAt = System.currentTimeMillis()
            if (name != null && name != g.name) {
                g.name = name
                g.members.forEach { event(it, g, "renamed", c.session.userId) }
            }
            mapOf("group" to groupJson(g))
        }
    }

    /** The group of the path's groupId with the caller among its members (1005, 4001 otherwise). */
    private fun joined(c: Call): Group {
        val g = groups[c.params.getValue("groupId")] ?: throw StubError(404, "1005", "群不存在")
        if (c.session.userId !in g.members) throw StubError(403, "4001", "你不是该群成员")
        return g
    }

    /** The body's memberIds without [inviter]; each must be the inviter's friend (3003). */
    private fun friendsToAdd(inviter: String, c: Call): List<String> {
        val ids = c.body.getAsJsonArray("memberIds")?.map { it.asString }.orEmpty().distinct() - inviter
        ids.forEach { accounts.user(it); if (!friends.areFriends(inviter, it)) throw StubError(403, "3003", "只能邀请好友") }
        return ids
    }

    private fun event(to: String, g: Group, action: String, operator: String, memberIds: Collection<String> = g.members) {
        hub.push(to, "group_event", mapOf(
            "action" to action, "groupId" to g.id, "groupName" to g.name, "operatorId" to operator,
            "memberIds" to memberIds, "conversationId" to "g:${g.id}",
        ))
    }

    private fun groupJson(g: Group) = mapOf(
        "id" to g.id, "name" to g.name, "ownerId" to g.ownerId, "avatarKey" to g.avatarKey, "announcement" to g.announcement,
        "memberCount" to g.members.size, "createdAt" to g.createdAt, "updated_at" to g.updatedAt,
    )
}
