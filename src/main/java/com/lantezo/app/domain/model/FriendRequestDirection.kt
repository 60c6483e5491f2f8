/*
 * The two directions a friend request can have; FriendRequest defaults to IN.
 */
package com.lantezo.app.domain.model

enum class FriendRequestDirection { IN, OUT }
