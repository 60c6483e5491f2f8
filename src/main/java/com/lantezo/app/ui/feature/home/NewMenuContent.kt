/*
 * Fills a column with three sheet actions; each one first sets the shared showNewMenu flag to
 * false and then calls its callback.
 */
package com.lantezo.app.ui.feature.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.lantezo.app.R

@Composable
private fun ColumnScope.NewMenuContent(onOpenSearch: () -> Unit, onOpenCreateGroup: () -> Unit, showNewMenu: MutableState<Boolean>) {
    BottomSheetAction(stringResource(R.string.conv_menu_new_chat)) {
        showNewMenu.value = false
        onOpenSearch()
    }
    BottomSheetAction(stringResource(R.string.conv_menu_new_group)) {
        showNewMenu.value = false
        onOpenCreateGroup()
    }
    // Adding a friend reuses onOpenSearch, the same callback as the new chat action.
    BottomSheetAction(stringResource(R.string.conv_menu_add_friend)) {
        showNewMenu.value = false
        onOpenSearch()
    }
}
