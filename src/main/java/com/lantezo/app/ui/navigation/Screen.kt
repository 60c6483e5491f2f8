/*
 * Holds the route patterns registered with the navigation graph and the matching builders that
 * fill them in. Builders URL-encode every free-text value so that an id or title stays inside its
 * own path segment or query value. Argument names are shared between pattern and builder, so
 * renaming one changes both.
 */
package com.lantezo.app.ui.navigation

import android.net.Uri

/**
 * 页面路由表。
 * convId 格式约定：
 *  - 单聊：`u:<peerUserId>`
 *  - 群聊：`g:<groupId>`
 */
object Screen {
    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val HOME = "home"
    const val ME = "me"
    const val SETTINGS = "settings"
    const val SEARCH_USER = "search_user"
    const val FRIEND_REQUEST = "friend_request"
    const val CREATE_GROUP = "create_group"

    const val ARG_POST_ID = "postId"

    const val ARG_CONV_ID = "convId"
    const val ARG_TITLE = "title"
    const val ARG_USER_ID = "userId"
    const val ARG_IS_SELF = "isSelf"
    const val ARG_GROUP_ID = "groupId"
    const val ARG_MEDIA_KEY = "key"
    const val ARG_MEDIA_TYPE = "type"

    /**
     * The conversation id is a required path segment. The title is an optional query argument.
     */
    const val CHAT = "chat/{${ARG_CONV_ID}}?${ARG_TITLE}={${ARG_TITLE}}"
    const val PROFILE = "profile/{${ARG_USER_ID}}?${ARG_IS_SELF}={${ARG_IS_SELF}}"
    const val GROUP_INFO = "group_info/{${ARG_GROUP_ID}}"
    const val MEDIA_PREVIEW = "media_preview?${ARG_MEDIA_KEY}={${ARG_MEDIA_KEY}}&${ARG_MEDIA_TYPE}={${ARG_MEDIA_TYPE}}&${ARG_TITLE}={${ARG_TITLE}}"

    const val MOMENTS_DETAIL = "moments_detail/{${ARG_POST_ID}}"

    const val MEDIA_TYPE_IMAGE = "image"
    const val MEDIA_TYPE_VIDEO = "video"

    /**
     * Prefixes of the convId formats described above.
     */
    const val CONV_PREFIX_SINGLE = "u:"
    const val CONV_PREFIX_GROUP = "g:"

    /**
     * Encoding keeps ':' and any '/' in the id from breaking the segment, so "u:42" becomes
     * "u%3A42". An empty title still emits "title=".
     */
    fun chat(convId: String, title: String = ""): String =
        "chat/${Uri.encode(convId)}?$ARG_TITLE=${Uri.encode(title)}"

    fun groupInfo(groupId: String): String =
        "group_info/${Uri.encode(groupId)}"

    /**
     * isSelf is written as the literal "true" or "false".
     */
    fun profile(userId: String, isSelf: Boolean = false): String =
        "profile/${Uri.encode(userId)}?$ARG_IS_SELF=$isSelf"

    /**
     * A call with only a key yields an image preview with an empty title.
     */
    fun mediaPreview(key: String, type: String = MEDIA_TYPE_IMAGE, title: String = ""): String =
        "media_preview?$ARG_MEDIA_KEY=${Uri.encode(key)}&$ARG_MEDIA_TYPE=${Uri.encode(type)}&$ARG_TITLE=${Uri.encode(title)}"

    fun momentsDetail(postId: String): String =
        "moments_detail/${Uri.encode(postId)}"
}
