package com.lantezo.app.moments

import androidx.compose.ui.test.junit4.ComposeTestRule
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
