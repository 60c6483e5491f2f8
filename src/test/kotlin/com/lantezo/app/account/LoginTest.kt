/*
 * Calls the login use case directly, without UI. It first creates bob through authApi, then tries
 * a wrong password, which must fail with code 2002 and leave no stored session. It then tries the
 * right one, which must yield bob's profile and a connected socket.
 */
package com.lantezo.app.account

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.data.remote.model.RegisterReq
import com.lantezo.app.data.repository.AuthState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Log in: a wrong password is refused with 2002; the right one signs in and the WebSocket connects. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own stub, stopped in stop().
     */
    private val stub = startStubForApp()

    @After
    fun stop() = stub.shutdown()

    @Test
    fun wrongPasswordIsRefusedAndTheRightOneConnects() = runBlocking<Unit> {
        assertTrue(AppContainer.authApi.register(RegisterReq("bob", "secret-123", "Bob")) is ApiResult.Success)

        // The cast throws if the result is not a Failure, which fails the test.
        val refused = AppContainer.loginUseCase("bob", "wrong-pass") as ApiResult.Failure
        assertEquals("2002", refused.code)
        assertFalse(AppContainer.sessionPrefs.isLoggedIn)

        val ok = AppContainer.loginUseCase("bob", "secret-123") as ApiResult.Success
        assertEquals("Bob", (ok.data as AuthState.LoggedIn).user.nickname)
        // Blocks up to 10 s until the socket reaches Connected.
        awaitConnected()
    }
}
