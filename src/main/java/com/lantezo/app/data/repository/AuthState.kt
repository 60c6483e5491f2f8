/*
 * Unknown is a separate case from LoggedOut, and only LoggedIn carries the User.
 */
package com.lantezo.app.data.repository

import com.lantezo.app.domain.model.User

sealed interface AuthState {
    data object Unknown : AuthState
    data object LoggedOut : AuthState
    data class LoggedIn(val user: User) : AuthState
}
