/*
 * Compares messages by seq alone, ascending; ties return 0, so stable sorts keep input order.
 */
package com.lantezo.app.data.repository

import com.lantezo.app.domain.model.Message
import java.util.Comparator

private class MessageRepositoryLoadHistorySortedBy : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int =
        compareValues(a.seq, b.seq)
}
