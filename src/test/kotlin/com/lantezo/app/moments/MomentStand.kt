package com.lantezo.app.moments

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performScrollToIndex
import com.lantezo.app.R
import com.lantezo.app.chat.ChatStand
import com.lantezo.app.chat.text
import com.lantezo.app.contact.clickText
import com.lantezo.stub.Posts

/** Adds a post by [authorId] with [content] on the stand-in, as if published elsewhere. */
fun ChatStand.post(authorId: String, content: String, media: List<Map<String, Any?>> = emptyList()): Posts.Post =
    stub.withLock { stub.posts.create(authorId, content, media = media) }

/** Opens the Discover tab, where the timeline is. */
fun ComposeTestRule.openDiscover() = clickText(text(R.string.tab_discover))

/** Scrolls [list] to [index] until a node shows [text]: the app may add it after a scroll. */
fun ComposeTestRule.scrollUntilShown(list: SemanticsMatcher, index: Int, text: String) = waitUntil(20_000) {
    onNode(list).performScrollToIndex(index)
    onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
}
