/*
 * Builds the horizontal slide-plus-fade page transitions shared by the navigation graph. Forward
 * and pop pairs mirror each other. Exit ends at the offset where popEnter starts. Enter starts at
 * the offset where popExit ends. All four use the same decelerate easing.
 */
package com.lantezo.app.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.navigation.NavBackStackEntry
import com.lantezo.app.ui.theme.Motion

/**
 * 共享转场：
 *  - 进入：按宽度比例 slide + fade 320ms，emphasized 减速曲线
 *  - 后台：反向 slide + 半透明 fade 240ms
 *
 * 时长经 [Motion.duration] 按 reduced 调整。
 */
object NavTransitions {

    /**
     * Fractions of the container width; for a width of 1080 px, enter gives 72 px and exit gives
     * -23 px, because toInt truncates toward zero.
     */
    private const val ENTER_OFFSET_FRACTION = 0.067f
    private const val EXIT_OFFSET_FRACTION = -0.022f

    /**
     * Slides in from the right by ENTER_OFFSET_FRACTION and fades in from alpha 0.
     */
    fun enter(reduced: Boolean = false): EnterTransition {
        val durationMs = Motion.duration(Motion.A2_PAGE_ENTER_MS, reduced)
        return slideInHorizontally(
            animationSpec = tween(durationMs, easing = Motion.easingEmphasizedDecelerate),
            initialOffsetX = { full -> (full * ENTER_OFFSET_FRACTION).toInt() },
        ) + fadeIn(
            animationSpec = tween(durationMs, easing = Motion.easingEmphasizedDecelerate),
        )
    }

    /**
     * The page moves slightly left and fades only down to A2_EXIT_ALPHA_TO, so it stays partly
     * visible under the incoming page.
     */
    fun exit(reduced: Boolean = false): ExitTransition {
        val durationMs = Motion.duration(Motion.A2_PAGE_EXIT_MS, reduced)
        return slideOutHorizontally(
            animationSpec = tween(durationMs, easing = Motion.easingEmphasizedDecelerate),
            targetOffsetX = { full -> (full * EXIT_OFFSET_FRACTION).toInt() },
        ) + fadeOut(
            animationSpec = tween(durationMs, easing = Motion.easingEmphasizedDecelerate),
            targetAlpha = Motion.A2_EXIT_ALPHA_TO,
        )
    }

    /**
     * Reverses exit: the page returns from the small left offset. Its duration is a fixed 240 ms
     * base instead of a Motion constant.
     */
    fun popEnter(reduced: Boolean = false): EnterTransition {
        val durationMs = Motion.duration(240, reduced)
        return slideInHorizontally(
            animationSpec = tween(durationMs, easing = Motion.easingEmphasizedDecelerate),
            initialOffsetX = { full -> (full * EXIT_OFFSET_FRACTION).toInt() },
        ) + fadeIn(
            animationSpec = tween(durationMs, easing = Motion.easingEmphasizedDecelerate),
        )
    }

    /**
     * Reverses enter: the page slides right by ENTER_OFFSET_FRACTION and fades fully out, since no
     * targetAlpha is given.
     */
    fun popExit(reduced: Boolean = false): ExitTransition {
        val durationMs = Motion.duration(240, reduced)
        return slideOutHorizontally(
            animationSpec = tween(durationMs, easing = Motion.easingEmphasizedDecelerate),
            targetOffsetX = { full -> (full * ENTER_OFFSET_FRACTION).toInt() },
        ) + fadeOut(
            animationSpec = tween(durationMs, easing = Motion.easingEmphasizedDecelerate),
        )
    }

    /**
     * These are member extensions, so callers need NavTransitions in scope, for example through
     * with(NavTransitions). They always use reduced = false.
     */
    fun AnimatedContentTransitionScope<NavBackStackEntry>.forwardEnter(): EnterTransition = enter()
    fun AnimatedContentTransitionScope<NavBackStackEntry>.backEnter(): EnterTransition = popEnter()
}
