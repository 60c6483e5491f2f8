/*
 * Reports typing state for one conversation through a non-suspending call that returns once the
 * repository call returns.
 */
package com.lantezo.app.domain.usecase

import com.lantezo.app.data.repository.MessageRepository

/** 输入中状态上报。 */
class SendTypingUseCase(private val repo: MessageRepository) {
    operator fun invoke(convId: String, typing: Boolean) {
        repo.sendTyping(convId, typing)
    }
}
