/*
 * Registers alice through the use case and checks she is signed in and connected. A second
 * registration with the same username must fail with 2001. autoLoginUseCase must then rebuild the
 * session from storage with the same username and id.
 */
package com.lantezo.app.account

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.data.repository.AuthState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Register: the new account is signed in, a taken name is refused, and the session restores (GET me). */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    private val stub = startStubForApp()

    @After
    fun stop() = stub.shutdown()

    @Test
    fun registerSignsInAndTheSessionRestores() = runBlocking {
        val registered = AppContainer.registerUseCase("alice", "secret-123", "Alice") as ApiResult.Success
        assertEquals("Alice", (registered.data as AuthState.LoggedIn).user.nickname)
        awaitConnected()

        // Only the username repeats; password and nickname differ, so the refusal hinges on the
        // name.
        val taken = AppContainer.registerUseCase("alice", "other-pass", "A2") as ApiResult.Failure
        assertEquals("2001", taken.code)

        val restored = AppContainer.autoLoginUseCase() as AuthState.LoggedIn
        assertEquals("alice", restored.user.username)
        // The restored user's id must equal the one kept in sessionPrefs.
        assertEquals(AppContainer.sessionPrefs.userId, restored.user.id)
    }
}
