/*
 * Pairs each server-to-client wire string with an enum constant, and fromWire looks a constant up
 * from its string.
 */
package com.lantezo.app.data.remote.model

/** S2C type 枚举；未识别的 type 由 fromWire 返回 null */
enum class S2CType(val wire: String) {
  AUTH_OK("auth_ok"),
  HEARTBEAT_ACK("heartbeat_ack"),
  NEW_MESSAGE("new_message"),
  SYNC_BATCH("sync_batch"),
  ACK("ack"),
  RECEIPT("receipt"),
  MESSAGE_RECALL("message_recall"),
  TYPING("typing"),
  FRIEND_REQUEST_EVENT("friend_request_event"),
  FRIEND_EVENT("friend_event"),
  GROUP_EVENT("group_event"),
  PRESENCE("presence"),
  SYSTEM_NOTIFY("system_notify"),
  ERROR("error"),
  RES("res"),
  KICK("kick"),
  POST_NEW("post_new"),
  POST_DELETED("post_deleted"),
  POST_LIKED("post_liked"),
  POST_UNLIKED("post_unliked"),
  POST_COMMENTED("post_commented"),
  POST_MENTION("post_mention"),
  ;

  companion object {
    /**
     * Scans entries in declaration order and compares wire with exact, case-sensitive equality.
     * For example, "new_message" gives NEW_MESSAGE, while "New_Message" matches nothing.
     */
    fun fromWire(wire: String): S2CType? = entries.find { it.wire == wire }
  }
}
