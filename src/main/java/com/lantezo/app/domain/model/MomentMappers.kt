package com.lantezo.app.domain.model

import com.lantezo.app.data.remote.model.AuthorDto
import com.lantezo.app.data.remote.model.CommentDto
import com.lantezo.app.data.remote.model.CommentUserDto
import com.lantezo.app.data.remote.model.LastCommentDto
import com.lantezo.app.data.remote.model.PostDto
import com.lantezo.app.data.remote.model.PostMediaDto

fun AuthorDto.toDomain() = PostAuthor(
    id = id,
    username = username,
    nickname = nickname,
    avatarKey = avatarKey,
)

fun CommentUserDto.toDomain() = CommentUser(id = id, nickname = nickname, avatarKey = avatarKey)

/**
 * A missing replyToUser stays null; otherwise it is converted like the commenting user.
 */
fun LastCommentDto.toDomain() = PostComment(
    id = id,
    user = user.toDomain(),
    content = content,
    replyToUser = replyToUser?.toDomain(),
    createdAt = createdAt,
)

/**
 * Unlike PostComment, Comment also keeps replyToUserId and mentions, and orEmpty turns a null
 * mentions list into an empty one.
 */
fun CommentDto.toDomain() = Comment(
    id = id,
    user = user.toDomain(),
    content = content,
    replyToUser = replyToUser?.toDomain(),
    replyToUserId = replyToUserId,
    mentions = mentions.orEmpty(),
    createdAt = createdAt,
)

/**
 * The images list is passed through unchanged, while media and lastComments are mapped element by
 * element in their original order.
 */
fun PostDto.toDomain() = Post(
    id = id,
    author = author.toDomain(),
    content = content,
    images = images,
    media = media.map { it.toDomain() },
    visibility = visibility,
    createdAt = createdAt,
    likeCount = likeCount,
    likedByMe = likedByMe,
    commentCount = commentCount,
    lastComments = lastComments.map { it.toDomain() },
)

fun PostMediaDto.toDomain() = PostMedia(
    type = type,
    key = key,
    thumbKey = thumbKey,
    width = width,
    height = height,
    durationMs = durationMs,
)

/** Map domain media back to its DTO (inverse of toDomain). */
fun PostMedia.toDto() = PostMediaDto(
    type = type,
    key = key,
    thumbKey = thumbKey,
    width = width,
    height = height,
    durationMs = durationMs,
)
