/*
 * Registers and connects carol, then logs out through the use case. It checks every layer: stored
 * session, auth state, socket state, and the server's answer to the old refresh token. The refresh
 * token is read before logout so it can be replayed afterwards.
 */
package com.lantezo.app.account

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.data.remote.ws.WsState
import com.lantezo.app.data.repository.AuthState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Log out: the local session is cleared, the socket closes and the server no longer takes the old tokens. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    private val stub = startStubForApp()

    @After
    fun stop() = stub.shutdown()

    @Test
    fun logoutClearsTheSession() = runBlocking {
        AppContainer.registerUseCase("carol", "secret-123", "Carol") as ApiResult.Success
        awaitConnected()
        // The non-null assertion fails the test at once if registration stored no refresh token.
        val refreshToken = AppContainer.sessionPrefs.refreshToken!!

        AppContainer.logoutUseCase()

        assertFalse(AppContainer.sessionPrefs.isLoggedIn)
        assertEquals(AuthState.LoggedOut, AppContainer.authRepository.authState.value)
        assertTrue(AppContainer.wsClient.state.value is WsState.Disconnected)
        // Calls authApi directly with the old token; the 1002 refusal shows the logout reached the
        // server, not only local state.
        assertEquals("1002", (AppContainer.authApi.refresh(refreshToken) as ApiResult.Failure).code)
    }
}
