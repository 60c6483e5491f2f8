/*
 * Marks one message, found by conversation and seq under the current owner, as recalled with its
 * notice text.
 */
package com.lantezo.app.data.repository

/** 把消息标记为已撤回。isSelf 决定系统提示文案（"你撤回了一条消息" / "对方撤回了一条消息"）。 */
suspend fun MessageRepository.applyRecall(isSelf: Boolean, convId: String, seq: Long) {
    val sysText = if (isSelf) "你撤回了一条消息" else "对方撤回了一条消息"
    messageDao.markRecalled(requireOwner(), convId, seq, sysText)
}
