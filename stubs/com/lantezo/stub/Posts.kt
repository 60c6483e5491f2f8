// Stand-in for the LanteZo chat server, used by the tests and the start: moments (posts with images or
// a video and a visibility, the timeline paged by cursor, likes, paged comments with replies) and the
// post_* WebSocket events to the author and friends, save the user who acted.
package com.lantezo.stub

/**
 * Posts and their likes and comments. A post is seen by its author, by everyone when its visibility is
 * `all`, and by the author's friends when it is `friends`. Pages run newest first; a cursor is the seq of
 * the last item given, and an empty or missing cursor asks for the first page.
 */
class Posts(private val accounts: Accounts, private val friends: Friends, private val files: FileStore, private val hub: WsHub) {
    /** One comment; [replyToId] is the user it answers. */
    class Comment(val seq: Long, val userId: String, val content: String, val replyToId: String?, val mentions: List<String>, val createdAt: Long)

    /** One post; [media] holds `{type, key, thumbKey?, width?, height?, durationMs?}` items. */
    class Post(
        val seq: Long,
        val authorId: String,
        val content: String,
        val images: List<String>,
        val media: List<Map<String, Any?>>,
        val visibility: String,
        val createdAt: Long,
    ) {
        /** Who likes the post. */
        val likes = LinkedHashSet<String>()
        /** Comments, oldest first. */
        val comments = mutableListOf<Comment>()
        /** The post's id. */
        val id: String get() = "p$seq"
    }

    /** Posts, oldest first. */
    val posts = mutableListOf<Post>()
    private var nextSeq = 0L

    /** Whether [viewer] may see [post]. */
    fun canSee(viewer: String, post: Post): Boolean =
        post.authorId == viewer || post.visibility == "all" || friends.areFriends(viewer, post.authorId)

    /** Adds a post by [authorId]: text or media needed, at most nine items and one video, media keys uploaded. */
    fun create(
        authorId: String,
        content: String,
        images: List<String> = emptyList(),
        media: List<Map<String, Any?>> = emptyList(),
        visibility: String = "all",
    ): Post {
        if (visibility !in listOf("all", "friends")) throw StubError(400, "1001", "visibility 须为 all 或 friends")
        if (content.isBlank() && images.isEmpty() && media.isEmpty()) throw StubError(400, "1001", "内容不能为空")
        if (images.size + media.size > 9) throw StubError(400, "1001", "最多九个图片或视频")
        if (media.count { it["type"] == "video" } > 1) throw StubError(400, "1001", "只能有一个视频")
        (images + media.map { it["key"] as? String ?: "" }).forEach {
            if (it !in files.files) throw StubError(400, "1001", "文件不存在")
        }
        val post = Post(++nextSeq, authorId, content, images, media, visibility, System.currentTimeMillis())
        posts += post
        audience(post, authorId).forEach { hub.push(it, "post_new", mapOf("post" to postJson(post, it))) }
        return post
    }

    /** Adds a comment by [userId] to [post], answering [replyToId] if given. */
    fun comment(userId: String, post: Post, content: String, replyToId: String? = null, mentions: List<String> = emptyList()): Comment {
        if (content.isBlank()) throw StubError(400, "1001", "评论不能为空")
        replyToId?.let { accounts.user(it) }
        val c = Comment(++nextSeq, userId, content, replyToId, mentions, System.currentTimeMillis())
        post.comments += c
        audience(post, userId).forEach {
            hub.push(it, "post_commented", mapOf("postId" to post.id, "comment" to commentJson(c), "commentCount" to post.comments.size))
        }
        mentions.forEach {
            hub.push(it, "post_mention", mapOf(
                "postId" to post.id, "commentId" to "c${c.seq}", "fromUserId" to userId, "mentionedUserId" to it, "content" to content,
            ))
        }
        return c
    }

    /** Registers the /api/posts routes. */
    fun install(router: Router) {
        router.add("GET", "/api/posts") { c ->
            val me = c.session.userId
            page(posts.filter { canSee(me, it) }.reversed(), c) { postJson(it, me) }
        }
        router.add("POST", "/api/posts") { c ->
            val me = c.session.userId
            val images = c.body.getAsJsonArray("images")?.map { it.asString }.orEmpty()
            val media = c.body.getAsJsonArray("media")?.map { e ->
                val m = e.asJsonObject
                mapOf(
                    "type" to (m.str("type") ?: "image"), "key" to m.str("key"), "thumbKey" to m.str("thumbKey"),
                    "width" to m.long("width"), "height" to m.long("height"), "durationMs" to m.long("durationMs"),
                )
            }.orEmpty()
            postJson(create(me, c.str("content").orEmpty(), images, media, c.str("visibility") ?: "all"), me)
        }
        router.add("DELETE", "/api/posts/{id}") { c ->
            val me = c.session.userId
            val post = visible(me, c)
            if (post.authorId != me) throw StubError(403, "1004", "只能删除自己的动态")
            val told = audience(post, me)
            posts.remove(post)
            told.forEach { hub.push(it, "post_deleted", mapOf("postId" to post.id)) }
            mapOf("ok" to true)
        }
        router.add("POST", "/api/posts/{id}/like") { c -> like(c, liked = true) }
        router.add("DELETE", "/api/posts/{id}/like") { c -> like(c, liked = false) }
        router.add("GET", "/api/posts/{id}/comments") { c ->
            page(visible(c.session.userId, c).comments.reversed(), c) { commentJson(it) }
        }
        router.add("POST", "/api/posts/{id}/comments") { c ->
            val me = c.session.userId
            val post = visible(me, c)
            val mentions = c.body.getAsJsonArray("mentions")?.map { it.asString }.orEmpty()
            commentJson(comment(me, post, c.str("content")?.trim().orEmpty(), c.str("replyToUserId"), mentions))
        }
    }

    private fun like(c: Call, liked: Boolean): Map<String, Any?> {
        val me = c.session.userId
        val post = visible(me, c)
        val changed = if (liked) post.likes.add(me) else post.likes.remove(me)
        if (changed) {
            val event = mapOf("postId" to post.id, "likeCount" to post.likes.size)
            audience(post, me).forEach { hub.push(it, if (liked) "post_liked" else "post_unliked", event) }
        }
        return mapOf("likeCount" to post.likes.size)
    }

    /** The post of the call's `{id}` if the caller may see it; 404 otherwise. */
    private fun visible(viewer: String, c: Call): Post =
        posts.firstOrNull { it.id == c.params["id"] && canSee(viewer, it) } ?: throw StubError(404, "1005", "动态不存在")

    /** The author and those of the author's friends who may see [post], but not [actor], who counts their own action. */
    private fun audience(post: Post, actor: String): List<String> =
        (listOf(post.authorId) + friends.friendsOf(post.authorId)).filter { it != actor && canSee(it, post) }

    private fun <T> page(items: List<T>, c: Call, json: (T) -> Map<String, Any?>): Map<String, Any?> where T : Any {
        val limit = c.query("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val before = c.query("cursor")?.toLongOrNull()
        val rest = if (before == null) items else items.filter { seqOf(it) < before }
        val out = rest.take(limit)
        val more = rest.size > limit
        return mapOf("items" to out.map(json), "hasMore" to more, "nextCursor" to if (more) seqOf(out.last()).toString() else null)
    }

    private fun seqOf(item: Any): Long = if (item is Post) item.seq else (item as Comment).seq

    private fun brief(userId: String): Map<String, Any?> {
        val u = accounts.users[userId]
        return mapOf("id" to userId, "nickname" to u?.nickname.orEmpty(), "avatarKey" to u?.avatarKey)
    }

    private fun commentJson(c: Comment): Map<String, Any?> = mapOf(
        "id" to "c${c.seq}", "user" to brief(c.userId), "content" to c.content,
        "replyToUser" to c.replyToId?.let { brief(it) }, "replyToUserId" to c.replyToId,
        "mentions" to c.mentions, "createdAt" to c.createdAt,
    )

    private fun postJson(p: Post, viewer: String): Map<String, Any?> {
        val author = accounts.users[p.authorId]
        return mapOf(
            "id" to p.id,
            "author" to mapOf(
                "id" to p.authorId, "username" to author?.username.orEmpty(), "nickname" to author?.nickname.orEmpty(),
                "avatarKey" to author?.avatarKey,
            ),
            "content" to p.content, "images" to p.images, "media" to p.media, "visibility" to p.visibility,
            "createdAt" to p.createdAt, "likeCount" to p.likes.size, "likedByMe" to (viewer in p.likes),
            "commentCount" to p.comments.size,
            "lastComments" to p.comments.takeLast(3).map { commentJson(it) - "replyToUserId" - "mentions" },
        )
    }
}
