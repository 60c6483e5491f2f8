/*
 * Defines the recognised message type names, each paired with the lowercase snake_case string used
 * on the wire, and maps such a string back to its constant.
 */
package com.lantezo.app.data.remote.model

enum class C2SType(val wire: String) {
    AUTH("auth"),
    HEARTBEAT("heartbeat"),
    SEND_MESSAGE("send_message"),
    MESSAGE_ACK("message_ack"),
    READ_RECEIPT("read_receipt"),
    TYPING("typing"),
    SYNC_CONVERSATIONS("sync_conversations"),
    SYNC_MESSAGES("sync_messages"),
    SYNC_CONTACTS("sync_contacts"),
    SYNC_OFFLINE("sync_offline"),
    SYNC_ACK("sync_ack"),
    FRIEND_REQUEST_CREATE("friend_request_create"),
    FRIEND_REQUEST_ACCEPT("friend_request_accept"),
    FRIEND_REQUEST_REJECT("friend_request_reject"),
    FRIEND_REQUEST_LIST("friend_request_list"),
    GROUP_CREATE("group_create"),
    GROUP_INVITE("group_invite"),
    GROUP_INFO("group_info"),
    GROUP_QUIT("group_quit"),
    PRESENCE("presence"),
    MESSAGE_RECALL("message_recall");

    companion object {
        /**
         * Scans the entries in declaration order and returns null for any string that matches no
         * wire value exactly, including case differences such as "AUTH".
         */
        fun fromWire(wire: String): C2SType? = entries.firstOrNull { it.wire == wire }
    }
}
