package com.lantezo.app.domain.model

import com.lantezo.app.data.local.entity.ConversationEntity
import com.lantezo.app.data.local.entity.FriendEntity
import com.lantezo.app.data.local.entity.FriendRequestEntity
import com.lantezo.app.data.local.entity.GroupEntity
import com.lantezo.app.data.local.entity.GroupMemberEntity
import com.lantezo.app.data.local.entity.MessageEntity
import com.lantezo.app.data.local.entity.UserEntity
import com.lantezo.app.data.local.model.MessageAttachment
import com.lantezo.app.data.remote.model.AttachmentDto
import com.lantezo.app.data.remote.model.ConversationDto
import com.lantezo.app.data.remote.model.FriendDto
import com.lantezo.app.data.remote.model.FriendRequestDto
import com.lantezo.app.data.remote.model.FriendRequestItemDto
import com.lantezo.app.data.remote.model.GroupDto
import com.lantezo.app.data.remote.model.GroupMemberDto
import com.lantezo.app.data.remote.model.MessageDto
import com.lantezo.app.data.remote.model.SearchUserDto
import com.lantezo.app.data.remote.model.UserDetailDto
import com.lantezo.app.data.remote.model.UserDto
import com.lantezo.app.data.remote.model.WsGson

// --- Message mappers (Entity → domain) ---

fun MessageEntity.toDomain(): Message = Message(
    id = msgId,
    seq = seq,
    clientMsgId = clientMsgId,
    convId = convId,
    senderId = senderId,
    senderNickname = senderNickname,
    senderAvatarKey = senderAvatarKey,
    content = toContent(),
    status = status.toMessageStatus(),
    isSelf = isSelf,
    recalled = recalled,
    createdAt = createdAt,
    replyToSeq = replyToSeq,
    serverTs = serverTs
)

// Attachment-based types fall back to plain text when the attachment can't be decoded
private fun MessageEntity.toContent(): MessageContent = when (contentType) {
    "image" -> MessageContent.Image(
        decodeAttachment() ?: MessageAttachment(key = "", name = "", mime = "image/*", size = 0L)
    )
    "voice" -> decodeAttachment()?.let { attachment ->
        MessageContent.Voice(
            attachment = attachment,
            durationMs = attachment.durationMs ?: 0L
        )
    } ?: MessageContent.Text(text ?: "")
    "file" -> decodeAttachment()?.let { attachment ->
        MessageContent.File(
            attachment = attachment,
            name = attachment.name
        )
    } ?: MessageContent.Text(text ?: "")
    "video" -> decodeAttachment()?.let { attachment ->
        MessageContent.Video(
            attachment = attachment,
            durationMs = attachment.durationMs ?: 0L
        )
    } ?: MessageContent.Text(text ?: "")
    else -> MessageContent.Text(text ?: "")
}

private fun MessageEntity.decodeAttachment(): MessageAttachment? {
    val json = attachmentJson
    if (json.isNullOrBlank()) return null
    // runCatching makes a malformed attachment column produce null instead of throwing out of the
    // mapper.
    return runCatching { WsGson.gson.fromJson(json, MessageAttachment::class.java) }.getOrNull()
}

// --- Message mappers (domain → Entity) ---

fun Message.toEntity(
    ownerId: String,
    isSelf: Boolean = this.isSelf
): MessageEntity = MessageEntity(
    msgId = id,
    ownerId = ownerId,
    seq = seq,
    clientMsgId = clientMsgId,
    convId = convId,
    senderId = senderId,
    senderNickname = senderNickname,
    senderAvatarKey = senderAvatarKey,
    contentType = content.typeWire,
    text = content.textOrNull(),
    attachmentJson = content.attachmentOrNull()?.let { encodeAttachment(it) },
    replyToSeq = replyToSeq,
    status = status.toEntityStatusInt(),
    isSelf = isSelf,
    recalled = recalled,
    createdAt = createdAt,
    serverTs = serverTs
)

/**
 * These tags are stored in MessageEntity.contentType and must match the strings toContent switches
 * on, or a stored message comes back as Text. For example, Voice is written as "voice" and is read
 * back as Voice. Because the when has no else branch, any new MessageContent subtype needs a
 * branch here.
 */
val MessageContent.typeWire: String
    get() = when (this) {
        is MessageContent.Text -> "text"
        is MessageContent.Image -> "image"
        is MessageContent.Voice -> "voice"
        is MessageContent.File -> "file"
        is MessageContent.Video -> "video"
    }

/**
 * Only Text keeps its text. Attachment messages store null text, so if their attachment later
 * fails to decode, toContent falls back to Text("").
 */
fun MessageContent.textOrNull(): String? = when (this) {
    is MessageContent.Text -> text
    else -> null
}

/**
 * Text has no attachment, so its attachmentJson column is null. Every other type is serialized
 * through encodeAttachment.
 */
fun MessageContent.attachmentOrNull(): MessageAttachment? = when (this) {
    is MessageContent.Text -> null
    is MessageContent.Image -> attachment
    is MessageContent.Voice -> attachment
    is MessageContent.File -> attachment
    is MessageContent.Video -> attachment
}

/**
 * Uses the same WsGson.gson instance that both decodeAttachment functions read with, so the field
 * names written here are the ones read back.
 */
fun encodeAttachment(attachment: MessageAttachment): String =
    WsGson.gson.toJson(attachment)

/**
 * Public twin of the private entity decoder, used by MessageEntity.toDto. It returns null for a
 * null, blank or unparseable string.
 */
fun decodeAttachment(json: String?): MessageAttachment? {
    if (json.isNullOrBlank()) return null
    return runCatching { WsGson.gson.fromJson(json, MessageAttachment::class.java) }.getOrNull()
}

// --- Message mappers (MessageDto → Entity / domain) ---

fun MessageDto.toEntity(ownerId: String, isSelf: Boolean): MessageEntity = MessageEntity(
    msgId = msgId,
    ownerId = ownerId,
    seq = seq,
    clientMsgId = clientMsgId ?: "",
    convId = conversationId,
    senderId = senderId,
    senderNickname = senderNickname,
    senderAvatarKey = senderAvatar,
    contentType = contentType,
    text = text,
    attachmentJson = attachment?.let { encodeAttachment(it.toLocalModel()) },
    replyToSeq = replyToSeq,
    status = 1,
    isSelf = isSelf,
    recalled = recalled,
    createdAt = createdAt,
    serverTs = createdAt
)

fun MessageDto.toDomain(isSelf: Boolean): Message = toEntity(senderId, isSelf).toDomain()

// --- Message mappers (Entity → DTO / status int) ---

fun MessageEntity.toDto(): MessageDto = MessageDto(
    seq = seq,
    msgId = msgId,
    clientMsgId = clientMsgId,
    conversationId = convId,
    conversationType = if (convId.startsWith("g:")) Conversation.Type.GROUP else Conversation.Type.SINGLE,
    senderId = senderId,
    senderNickname = senderNickname,
    senderAvatar = senderAvatarKey,
    contentType = contentType,
    text = text,
    attachment = decodeAttachment(attachmentJson)?.toDto(),
    replyToSeq = replyToSeq,
    createdAt = createdAt
)

/**
 * The two arguments after checksum, null and 100, are passed by position. Their meaning depends on
 * the order of MessageAttachment's constructor parameters.
 */
fun AttachmentDto.toLocalModel(): MessageAttachment = MessageAttachment(
    key = key,
    name = name,
    mime = mime,
    size = size,
    width = width,
    height = height,
    durationMs = durationMs,
    thumbKey = thumbKey,
    checksum = checksum,
    null,
    100
)

/**
 * Copies only the fields AttachmentDto has, so the two trailing local fields set in toLocalModel
 * are dropped on the way back to the server shape.
 */
fun MessageAttachment.toDto(): AttachmentDto = AttachmentDto(
    key = key,
    name = name,
    mime = mime,
    size = size,
    width = width,
    height = height,
    durationMs = durationMs,
    thumbKey = thumbKey,
    checksum = checksum
)

/**
 * These integers are persisted in MessageEntity.status. Renumbering them would change how rows
 * already stored are read, and toMessageStatus must stay the exact inverse.
 */
fun MessageStatus.toEntityStatusInt(): Int = when (this) {
    MessageStatus.SENDING -> 0
    MessageStatus.SENT -> 1
    MessageStatus.DELIVERED -> 2
    MessageStatus.READ -> 3
    MessageStatus.FAILED -> 4
}

/**
 * Values outside 0–4 read as SENT. For example, a stored 7 maps to SENT rather than throwing.
 */
fun Int.toMessageStatus(): MessageStatus = when (this) {
    0 -> MessageStatus.SENDING
    1 -> MessageStatus.SENT
    2 -> MessageStatus.DELIVERED
    3 -> MessageStatus.READ
    4 -> MessageStatus.FAILED
    else -> MessageStatus.SENT
}

// --- FriendDto mappers ---

fun FriendDto.toEntity(ownerId: String, pinyinInitial: String): FriendEntity = FriendEntity(
    ownerId = ownerId,
    id = id,
    username = username,
    nickname = nickname,
    avatarKey = avatarKey,
    remark = remark ?: "",
    pinyinInitial = pinyinInitial,
    createdAt = createdAt ?: 0L
)

/**
 * A non-blank remark is shown in place of the nickname. For example, remark "Mom" with nickname
 * "alice99" yields nickname "Mom". Friend rows keep no bio or last-seen time, so these become ""
 * and null.
 */
fun FriendEntity.toUser(): User = User(
    id = id,
    username = username,
    nickname = if (remark.isBlank()) nickname else remark,
    avatarKey = avatarKey,
    bio = "",
    lastSeenAt = null,
    relation = User.Relation.FRIEND
)

// --- FriendRequestDto mappers ---

fun FriendRequestDto.toEntity(ownerId: String, peerNickname: String = ""): FriendRequestEntity =
    // An OUT row: like the peer's nickname, its "from" id is the recipient's.
    FriendRequestEntity(
        id = id,
        ownerId = ownerId,
        fromUserId = toUserId,
        fromNickname = peerNickname,
        fromAvatarKey = null,
        message = message ?: "",
        direction = 1,
        status = status ?: FriendRequest.Status.PENDING,
        createdAt = createdAt ?: 0L
    )

/**
 * A missing status becomes PENDING and a missing createdAt becomes 0L, the same defaults
 * FriendRequestDto.toEntity uses.
 */
fun FriendRequestItemDto.toEntity(selfId: String, direction: FriendRequestDirection): FriendRequestEntity {
    // The stored "from" fields hold the other party: the sender for IN, the recipient for OUT, as
    // sendFriendRequest stores them.
    val peer = if (direction == FriendRequestDirection.IN) from else to
    return FriendRequestEntity(
        id = id,
        ownerId = selfId,
        fromUserId = peer.id,
        fromNickname = peer.nickname,
        fromAvatarKey = peer.avatarKey,
        message = message ?: "",
        direction = direction.toEntityDirection(),
        status = status ?: FriendRequest.Status.PENDING,
        createdAt = createdAt ?: 0L
    )
}

// --- FriendRequestDirection mappers ---

fun FriendRequestDirection.toEntityDirection(): Int = when (this) {
    // FriendRequestDto.toEntity writes direction 1 directly, so that number must stay equal to OUT
    // here.
    FriendRequestDirection.IN -> 0
    FriendRequestDirection.OUT -> 1
}

/**
 * Only 1 reads as OUT. Every other stored integer, including unexpected ones, reads as IN.
 */
fun Int.toDomainDirection(): FriendRequestDirection = when (this) {
    1 -> FriendRequestDirection.OUT
    else -> FriendRequestDirection.IN
}

/**
 * The stored integer direction is converted back to the enum, while status is passed through
 * unchanged.
 */
fun FriendRequestEntity.toDomain(): FriendRequest = FriendRequest(
    id = id,
    fromUserId = fromUserId,
    fromNickname = fromNickname,
    fromAvatarKey = fromAvatarKey,
    message = message,
    direction = direction.toDomainDirection(),
    status = status,
    createdAt = createdAt
)

// --- ConversationDto mappers ---

fun ConversationDto.toEntity(ownerId: String): ConversationEntity = ConversationEntity(
    convId = convId,
    ownerId = ownerId,
    type = type,
    peerId = peerId ?: groupId ?: "",
    title = title,
    avatarKey = avatarKey,
    lastMsgText = lastMsgText ?: "",
    lastMsgAt = lastMsgAt ?: 0L,
    lastSeq = lastSeq ?: 0L,
    unread = unread,
    draft = "",
    muted = muted,
    pinned = false
)

/**
 * Draft and pinned exist only locally. ConversationDto.toEntity always writes an empty draft and
 * pinned = false, and it takes peerId from peerId, else groupId, else "".
 */
fun ConversationEntity.toDomain(): Conversation = Conversation(
    convId = convId,
    type = type,
    peerId = peerId,
    title = title,
    avatarKey = avatarKey,
    lastMsgText = lastMsgText,
    lastMsgAt = lastMsgAt,
    lastSeq = lastSeq,
    unread = unread,
    draft = draft,
    muted = muted,
    pinned = pinned
)

// --- GroupDto mappers ---

fun GroupDto.toEntity(localOwnerId: String): GroupEntity = GroupEntity(
    id = id,
    name = name,
    ownerId = ownerId,
    avatarKey = avatarKey,
    announcement = announcement ?: "",
    memberCount = memberCount,
    updatedAt = updatedAt ?: createdAt ?: 0L,
    localOwnerId = localOwnerId,
    createdAt = createdAt ?: 0L
)

/**
 * Here ownerId is the group's owner from the server, while localOwnerId names the account the row
 * belongs to. This mapping drops localOwnerId and createdAt. On the way in, updatedAt falls back
 * to createdAt and then to 0L.
 */
fun GroupEntity.toDomain(): Group = Group(
    id = id,
    name = name,
    ownerId = ownerId,
    avatarKey = avatarKey,
    announcement = announcement,
    memberCount = memberCount,
    updatedAt = updatedAt
)

// --- GroupMemberDto mappers ---

fun GroupMemberDto.toEntity(groupId: String): GroupMemberEntity = GroupMemberEntity(
    groupId = groupId,
    userId = userId,
    nickname = nickname,
    nicknameInGroup = nicknameInGroup ?: "",
    avatarKey = avatarKey,
    role = role ?: GroupMember.Role.MEMBER
)

/**
 * Straight copy. A missing role was already defaulted to MEMBER and a missing nicknameInGroup to
 * "" when the DTO was stored.
 */
fun GroupMemberEntity.toDomain(): GroupMember = GroupMember(
    groupId = groupId,
    userId = userId,
    nickname = nickname,
    nicknameInGroup = nicknameInGroup,
    avatarKey = avatarKey,
    role = role
)

// --- UserDto / UserDetailDto mappers ---

fun UserDto.toEntity(now: Long = System.currentTimeMillis()): UserEntity = UserEntity(
    id = id,
    username = username,
    nickname = nickname,
    avatarKey = avatarKey,
    bio = bio ?: "",
    status = status ?: "offline",
    lastSeenAt = lastSeenAt,
    updatedAt = now
)

/**
 * Identical to UserDto.toEntity. updatedAt is the local time of mapping, not a server time, so
 * passing one shared now value gives a batch the same stamp.
 */
fun UserDetailDto.toEntity(now: Long = System.currentTimeMillis()): UserEntity = UserEntity(
    id = id,
    username = username,
    nickname = nickname,
    avatarKey = avatarKey,
    bio = bio ?: "",
    status = status ?: "offline",
    lastSeenAt = lastSeenAt,
    updatedAt = now
)

fun UserDetailDto.toDomain(): User = User(
    id = id,
    username = username,
    nickname = nickname,
    avatarKey = avatarKey,
    bio = bio ?: "",
    lastSeenAt = lastSeenAt,
    relation = relation ?: User.Relation.NONE
)

/**
 * The relation comes from the caller and defaults to NONE. The stored presence status is not
 * carried into the domain User.
 */
fun UserEntity.toDomain(relation: String = User.Relation.NONE): User = User(
    id = id,
    username = username,
    nickname = nickname,
    avatarKey = avatarKey,
    bio = bio,
    lastSeenAt = lastSeenAt,
    relation = relation
)

/**
 * Search results carry no bio or last-seen time, so these are filled with "" and null.
 */
fun SearchUserDto.toDomain(): User = User(
    id = id,
    username = username,
    nickname = nickname,
    avatarKey = avatarKey,
    bio = "",
    lastSeenAt = null,
    relation = relation ?: User.Relation.NONE
)

/**
 * A search result stored this way gets bio "", status "offline" and lastSeenAt null, since the DTO
 * has none of these fields.
 */
fun SearchUserDto.toEntity(now: Long = System.currentTimeMillis()): UserEntity = UserEntity(
    id = id,
    username = username,
    nickname = nickname,
    avatarKey = avatarKey,
    bio = "",
    status = "offline",
    lastSeenAt = null,
    updatedAt = now
)
