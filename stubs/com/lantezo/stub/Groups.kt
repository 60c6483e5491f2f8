// Stand-in for the LanteZo chat server, used by the tests and the start: groups, as far as the
// contacts need them (create with friends as members, and the caller's own groups).
package com.lantezo.stub

/** Groups with their members; the creator is the owner. */
class Groups(private val accounts: Accounts, private val friends: Friends, private val hub: WsHub) {
    /** One group; [members] holds the owner first. */
    class Group(val id: String, val name: String, val ownerId: String, val members: MutableList<String>, val createdAt: Long)

    /** Groups by id, in creation order. */
    val groups = LinkedHashMap<String, Group>()
    private var nextGroup = 0

    /** Registers POST /api/groups and GET /api/groups/mine. */
    fun install(router: Router) {
        router.add("POST", "/api/groups") { c ->
            val owner = c.session.userId
            val name = c.str("name")?.trim().orEmpty().ifEmpty { throw StubError(400, "1001", "群名不能为空") }
            val invited = c.body.getAsJsonArray("memberIds")?.map { it.asString }.orEmpty().distinct() - owner
            invited.forEach { accounts.user(it); if (!friends.areFriends(owner, it)) throw StubError(403, "3003", "只能邀请好友") }
            val g = Group("g${++nextGroup}", name, owner, (listOf(owner) + invited).toMutableList(), System.currentTimeMillis())
            groups[g.id] = g
            g.members.forEach {
                hub.push(it, "group_event", mapOf(
                    "action" to "created", "groupId" to g.id, "groupName" to g.name, "operatorId" to owner,
                    "memberIds" to g.members, "conversationId" to "g:${g.id}",
                ))
            }
            mapOf(
                "group" to mapOf(
                    "id" to g.id, "name" to g.name, "ownerId" to g.ownerId, "memberCount" to g.members.size,
                    "createdAt" to g.createdAt, "updated_at" to g.createdAt,
                ),
                "conversationId" to "g:${g.id}",
            )
        }
        router.add("GET", "/api/groups/mine") { c ->
            val me = c.session.userId
            mapOf("items" to groups.values.filter { me in it.members }.map {
                mapOf("id" to it.id, "name" to it.name, "memberCount" to it.members.size)
            })
        }
    }
}
