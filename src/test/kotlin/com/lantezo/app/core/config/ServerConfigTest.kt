package com.lantezo.app.core.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Server address rules: validation, normalisation, and the URLs derived from one base. */
@RunWith(RobolectricTestRunner::class)
class ServerConfigTest {

    private val config = ServerConfig(defaultUrl = "https://default.example")

    @Test
    fun validatesAndNormalisesUserInput() {
        assertEquals(ServerConfig.ValidationError.EMPTY, config.validate("  "))
        assertEquals(ServerConfig.ValidationError.BAD_SCHEME, config.validate("ftp://host"))
        assertEquals(ServerConfig.ValidationError.BAD_HOST, config.validate("http://"))
        assertNull(config.validate(" http://host:8080/ "))
        assertEquals("http://host:8080", config.normalize(" http://host:8080/ "))
        assertNull(config.normalize("host:8080"))
    }

    @Test
    fun derivesUrlsFromOverrideOrDefault() {
        assertEquals("wss://default.example/ws", config.wsUrl())
        config.setOverride("http://127.0.0.1:9000/")
        assertEquals("http://127.0.0.1:9000", config.currentBaseUrl())
        assertEquals("ws://127.0.0.1:9000/ws", config.wsUrl())
        assertEquals("http://127.0.0.1:9000/api/users/me", config.restUrl("/users/me"))
        assertEquals("http://127.0.0.1:9000/files/k1", config.fileUrl("/k1"))
        config.setOverride(" ")
        assertEquals("https://default.example", config.currentBaseUrl())
    }
}
