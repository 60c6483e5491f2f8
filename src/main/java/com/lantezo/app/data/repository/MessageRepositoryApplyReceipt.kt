package com.lantezo.app.data.repository

suspend fun MessageRepository.applyReceipt(msgSeqs: List<Long>, convId: String?, type: String) {
    // Nothing to mark without message seqs or a conversation id.
    if (msgSeqs.isEmpty() || convId.isNullOrBlank()) return
    // 3 = 已读，2 = 已送达
    val status = if (type == "read") 3 else 2
    messageDao.markReceipt(requireOwner(), convId, selfIdProvider(), msgSeqs, status)
}
