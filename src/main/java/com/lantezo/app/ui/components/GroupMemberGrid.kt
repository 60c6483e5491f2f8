package com.lantezo.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import com.lantezo.app.ui.theme.Dimens
import com.lantezo.app.ui.theme.GlassTokens
import com.lantezo.app.ui.theme.LocalGlassIsDark
import com.lantezo.app.ui.theme.textPrimaryColor
import com.lantezo.app.ui.theme.textSecondaryColor

private const val DEFAULT_COLUMNS = 4

/** One member cell of [GroupMemberGrid]: [userId] is passed to the member click. */
data class GroupMemberUi(
    val userId: String,
    val nickname: String,
    val avatarKey: String?,
)

/**
 * A [columns]-wide grid — avatar above a one-line nickname, evenly
 * spaced: the grid fills the full width and every cell weighs equally
 * (long names ellipsize rather than stretching their column).
 *
 * When [onAddClick] is non-null, a trailing "add member" cell is appended —
 * a glass circle holding a centered "+", with an invisible spacer under it
 * to match the nickname line of the member cells.
 */
@Composable
fun GroupMemberGrid(
    members: List<GroupMemberUi>,
    columns: Int = DEFAULT_COLUMNS,
    onAddClick: (() -> Unit)? = null,
    onMemberClick: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Zero or negative columns would break the row math and render no cells, so at least one
    // column is forced.
    val cols = columns.coerceAtLeast(1)
    val totalCells = members.size + if (onAddClick != null) 1 else 0
    // Ceiling division, so a partial last row still renders. For example, 9 members plus the add
    // cell with 4 columns gives (10 + 3) / 4 = 3 rows, and the last row holds 2 cells plus 2
    // fillers. No members and no add cell gives 0 rows and an empty column.
    val rowCount = if (totalCells == 0) 0 else (totalCells + cols - 1) / cols

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Dimens.spaceXL),
        horizontalAlignment = Alignment.Start,
    ) {
        // Every row, including the last, lays out all columns so the cell widths stay equal.
        repeat(rowCount) { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Dimens.spaceXL),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(cols) { col ->
                    val index = row * cols + col
                    // Weighted equal cells: the grid always spans the full
                    // inner width.
                    Box(modifier = Modifier.weight(1f)) {
                        when {
                            // Members are checked first, so only an index past every member can
                            // become the add cell or a filler.
                            index < members.size ->
                                MemberCell(members[index], onMemberClick)
                            // The add cell always sits directly after the last member, starting a
                            // new row when the members exactly fill the previous one.
                            index == members.size && onAddClick != null ->
                                AddCell(onAddClick)
                            // Pad the row out so its last cell keeps its width.
                            else -> Box(modifier = Modifier.size(Dimens.avatarGroupMember))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MemberCell(
    member: GroupMemberUi,
    onClick: ((String) -> Unit)?,
) {
    // With no handler the click modifier is disabled, so the cell is inert and exposes no click
    // action.
    val clickable = onClick != null
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = clickable,
            ) { onClick?.invoke(member.userId) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shared avatar at the group-member size.
        AppAvatar(
            avatarKey = member.avatarKey,
            name = member.nickname,
            size = Dimens.avatarGroupMember,
        )
        // The nickname is held to one unwrapped line, so every member cell has the same height as
        // the add cell's spacer line.
        Text(
            text = member.nickname,
            color = textSecondaryColor(),
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.padding(top = Dimens.spaceXS),
        )
    }
}

@Composable
private fun AddCell(onClick: () -> Unit) {
    // The theme flag picks both the gradient stops and the border colour of the circle.
    val isDark = LocalGlassIsDark.current
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = interaction,
                indication = null,
            ) { onClick() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Glass circle (not AppAvatar — it's an action, but it lives at the
        // member-avatar metrics so the grid reads uniform).
        Box(
            modifier = Modifier
                .size(Dimens.avatarGroupMember)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        listOf(GlassTokens.bgTop(isDark), GlassTokens.bgBottom(isDark)),
                    ),
                )
                .border(
                    width = Dimens.avatarBorder,
                    color = if (isDark) Color.White.copy(alpha = 0.18f) else Color.White,
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Primary-ink "+", centered in the glass circle.
            PlusIcon(tint = textPrimaryColor())
        }
        // Invisible spacer — keeps the "+" aligned with the avatars even
        // though member nicknames eat one row of height.
        Text(
            text = "",
            color = textSecondaryColor(),
            fontSize = 12.sp,
            modifier = Modifier.padding(top = Dimens.spaceXS),
        )
    }
}

/** A round-capped "+" with a 10%-of-size stroke and arms spanning 22%–78%. */
@Composable
private fun PlusIcon(tint: Color, size: Dp = Dimens.iconSize) {
    Canvas(modifier = Modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // Round caps reach half a stroke past each endpoint. For a 20-px canvas the stroke is 2 px
        // and the arms run 4.4–15.6 px, visibly 3.4–16.6 px.
        val stroke = Stroke(width = w * 0.10f, cap = StrokeCap.Round)
        // Both arms are subpaths of one path, so one stroke draws their union and a translucent
        // tint does not darken the crossing.
        val cross = Path().apply {
            moveTo(w * 0.50f, h * 0.22f)
            lineTo(w * 0.50f, h * 0.78f)
            moveTo(w * 0.22f, h * 0.50f)
            lineTo(w * 0.78f, h * 0.50f)
        }
        drawPath(path = cross, color = tint, style = stroke)
    }
}
