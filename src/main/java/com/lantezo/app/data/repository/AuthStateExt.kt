/*
 * This is true only for LoggedIn, so Unknown also reads as not logged in.
 */
package com.lantezo.app.data.repository

val AuthState.isLoggedIn: Boolean get() = this is AuthState.LoggedIn
