/*
 * Makes invoking an instance call the view model's retryConnection through interface delegation.
 */
package com.lantezo.app.ui.feature.home

internal class RetryConnectionAction(
    private val vm: ConversationListViewModel
) : () -> Unit by vm::retryConnection
