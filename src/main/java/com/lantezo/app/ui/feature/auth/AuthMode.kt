package com.lantezo.app.ui.feature.auth

/** 认证页模式：登录 / 注册。 */
enum class AuthMode { LOGIN, REGISTER }
