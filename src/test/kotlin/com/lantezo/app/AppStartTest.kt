/*
 * Robolectric test that starting the process creates LanteZoApplication, runs AppContainer.init
 * with it, and leaves every container property readable.
 */
package com.lantezo.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.lantezo.app.core.di.AppContainer
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app process starts: the manifest's Application runs AppContainer.init, which wires every part. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun applicationStartWiresEveryPart() {
        // Under Robolectric the application context is the manifest's Application, so this type
        // check shows LanteZoApplication is the one declared.
        val app = ApplicationProvider.getApplicationContext<Application>()
        assertTrue(app is LanteZoApplication)
        assertTrue(AppContainer.isInitialized)
        // The context being this same instance shows that init received this application.
        assertSame(app, AppContainer.context)
        // Each getter throws "AppContainer 未初始化" where init left its part out.
        with(AppContainer) {
            // Building the list reads each property once; a getter whose part was left unset
            // throws and fails the test, and the list itself is never inspected.
            listOf(
                sessionPrefs, database, httpClient, wsClient, outboxManager,
                authApi, userApi, friendApi, groupApi, messageApi, uploadApi, updateApi,
                authRepository, userRepository, friendRepository, groupRepository, messageRepository,
                conversationRepository, momentRepository, syncRepository, updateRepository,
                registerUseCase, loginUseCase, autoLoginUseCase, logoutUseCase, searchUsersUseCase,
                sendFriendRequestUseCase, acceptFriendRequestUseCase, rejectFriendRequestUseCase,
                deleteFriendUseCase, createGroupUseCase, inviteMembersUseCase, getGroupInfoUseCase,
                quitGroupUseCase, sendTextMessageUseCase, sendMediaUseCase, loadHistoryUseCase,
                markReadUseCase, sendTypingUseCase, resendUseCase, recallUseCase, observeMessagesUseCase,
                clearConversationUseCase, syncOnConnectedUseCase, refreshConversationsUseCase, momentUseCases,
            )
        }
    }
}
