/*
 * Shows a splash screen that scales a glass logo in with a spring while an auto-login attempt runs
 * in parallel, then hands control to one of two navigation callbacks. Both effects are keyed on
 * Unit, so each starts once when the screen enters composition and neither waits for the other.
 * The auto-login path holds the screen for a minimum time before deciding which callback to call.
 * The logo is three same-sized Canvases stacked in a centered Box on a glass card: the bubble,
 * then the dots, then a highlight line.
 */
package com.lantezo.app.ui.feature.splash

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lantezo.app.R
import com.lantezo.app.core.di.AppContainer
import com.lantezo.app.data.repository.AuthState
import com.lantezo.app.data.repository.isLoggedIn
import com.lantezo.app.ui.glass.GlassBackdrop
import com.lantezo.app.ui.glass.GlassCard
import com.lantezo.app.ui.glass.GlassLevel
import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.GlassTokens
import com.lantezo.app.ui.theme.LocalGlassIsDark
import com.lantezo.app.ui.theme.textPrimaryColor
import kotlinx.coroutines.delay

/**
 * Starting scale of the logo, so it begins at 60% of its final size and springs up to 1.
 */
private const val LOGO_SCALE_FROM = 0.6f
/**
 * Minimum on-screen time in milliseconds. If auto-login returns after 100 ms, the effect waits
 * another 180 ms; after 400 ms it does not wait at all.
 */
private const val MIN_SPLASH_MS = 280L

@Composable
fun SplashScreen(
    onLoggedIn: () -> Unit,
    onNeedLogin: () -> Unit,
) {
    // remember keeps one Animatable across recompositions, so later frames do not restart the
    // scale from 0.6.
    val logoScale = remember { Animatable(LOGO_SCALE_FROM) }

    LaunchedEffect(Unit) {
        // Logo reveal: spring scale 0.6 → 1
        logoScale.animateTo(
            targetValue = 1f,
            animationSpec = spring(
                dampingRatio = Spring.DampingRatioMediumBouncy,
                stiffness = Spring.StiffnessLow,
            ),
        )
    }

    // This runs in its own effect, so navigation can fire before the spring animation has settled.
    LaunchedEffect(Unit) {
        // Try auto-login, keeping the splash visible for at least MIN_SPLASH_MS
        val start = System.currentTimeMillis()
        // Any exception thrown by the use case is mapped to LoggedOut, which sends the user to
        // login instead of crashing the splash.
        val autoState = runCatching { AppContainer.autoLoginUseCase() }.getOrElse { AuthState.LoggedOut }
        val elapsed = System.currentTimeMillis() - start
        if (elapsed < MIN_SPLASH_MS) delay(MIN_SPLASH_MS - elapsed)

        if (autoState.isLoggedIn) {
            // The container's login hook runs before the caller's callback, so it is invoked
            // before navigation happens.
            AppContainer.onLoggedIn()
            onLoggedIn()
        } else {
            onNeedLogin()
        }
    }

    GlassBackdrop {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(Dimens.spaceHuge),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Reading logoScale.value during composition makes this recompose on each animation
            // frame.
            LogoGlassContainer(modifier = Modifier.scale(logoScale.value))

            Text(
                text = stringResource(R.string.app_name),
                modifier = Modifier.padding(top = Dimens.spaceHuge),
                color = textPrimaryColor(),
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun LogoGlassContainer(modifier: Modifier = Modifier) {
    // The theme flag is read here because the Canvas draw lambdas are not composable and cannot
    // read a CompositionLocal.
    val isDark = LocalGlassIsDark.current
    GlassCard(
        modifier = modifier.size(Dimens.splashLogoSize),
        level = GlassLevel.L2_CONTAINER,
        blur = GlassTokens.blurFor(GlassLevel.L2_CONTAINER),
        cornerRadius = Dimens.radiusCard,
        contentPadding = PaddingValues(Dimens.spaceXL),
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Chat bubble with a tail, filled with the sent-bubble gradient
            Canvas(modifier = Modifier.size(Dimens.iconSize * 2f)) {
                val w = size.width
                val h = size.height
                // Traces a body spanning 14–86% of the width and 20–70% of the height. Along the
                // bottom edge it dips to a tail tip at (34%, 88%). On a 100 px canvas the tail
                // runs from x=52 down to (34, 88) and back up at x=34.
                val bubble = Path().apply {
                    moveTo(w * 0.14f, h * 0.2f)
                    lineTo(w * 0.86f, h * 0.2f)
                    lineTo(w * 0.86f, h * 0.70f)
                    lineTo(w * 0.52f, h * 0.70f)
                    lineTo(w * 0.34f, h * 0.88f)
                    lineTo(w * 0.34f, h * 0.70f)
                    lineTo(w * 0.14f, h * 0.70f)
                    close()
                }
                drawPath(
                    bubble,
                    brush = Brush.horizontalGradient(GlassTokens.bubbleSentGradient(isDark)),
                )
            }
            // Three "typing" dots inside the bubble
            Canvas(modifier = Modifier.size(Dimens.iconSize * 2f)) {
                val w = size.width
                val h = size.height
                // The radius is 4.5% of the width, and y sits at 45% of the height, inside the
                // 20–70% body. The centers are 16% of the width apart, so on 100 px the dots are 9
                // px wide with 7 px gaps.
                val dotR = w * 0.045f
                val y = h * 0.45f
                listOf(0.34f, 0.5f, 0.66f).forEach { xRatio ->
                    drawCircle(
                        color = Color.White,
                        radius = dotR,
                        center = Offset(w * xRatio, y),
                    )
                }
            }
            // Highlight line along the top edge
            Canvas(modifier = Modifier.size(Dimens.iconSize * 2f)) {
                val w = size.width
                // The line is drawn at y=0, the top edge of its canvas, and spans 20–80% of the
                // width. strokeWidth is in pixels, not dp.
                drawLine(
                    color = Color.White.copy(alpha = 0.5f),
                    start = Offset(w * 0.2f, 0f),
                    end = Offset(w * 0.8f, 0f),
                    strokeWidth = 2f,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}
