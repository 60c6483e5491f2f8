package com.lantezo.app.account

import com.lantezo.app.core.common.ApiResult
import com.lantezo.app.core.di.AppContainer
import com.lantezo.stub.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Change the server address: the setting is stored and points HttpClient and WsClient at the new base. */
@RunWith(RobolectricTestRunner::class)
class ServerAddressTest {
    private val first = startStubForApp()
    private val second = StubServer().start()

    @After
    fun stop() {
        first.shutdown()
        second.shutdown()
    }

    @Test
    fun theSettingPointsTheClientsAtTheNewBase() = runBlocking<Unit> {
        assertEquals(first.baseUrl, AppContainer.httpClient.baseUrl)

        assertTrue(AppContainer.setServerBaseUrl(second.baseUrl + "/"))
        assertFalse(AppContainer.setServerBaseUrl("ftp://example.org"))
        assertEquals(second.baseUrl, AppContainer.settingsPrefs.serverBaseUrlFlow.first())
        assertEquals(second.baseUrl, AppContainer.httpClient.baseUrl)
        assertEquals(second.baseUrl.replace("http:", "ws:") + "/ws", AppContainer.serverConfig.wsUrl())

        // The account exists only on the second server, and the socket there takes its token.
        AppContainer.registerUseCase("dave", "secret-123", "Dave") as ApiResult.Success
        awaitConnected()
    }
}
