/*
 * Takes a server string and returns at once, without storing or forwarding it.
 */
package com.lantezo.app.core.di

/**
 * 服务器地址变更回调，当前不做任何处理。
 */
internal class AuthServerUrlListener {
    suspend operator fun invoke(server: String) {
    }
}
