package com.lantezo.app.domain.model

data class User(
    val id: String,
    val username: String,
    val nickname: String,
    val avatarKey: String? = null,
    val bio: String = "",
    val lastSeenAt: Long? = null,
    /** One of the [Relation] values: friend | pending | requested | none.
     *  Defaults to "none". */
    val relation: String = Relation.NONE,
) {
    object Relation {
        const val NONE = "none"
        const val FRIEND = "friend"
        const val PENDING = "pending"
        const val REQUESTED = "requested"
    }

    /**
     * Only an exact "friend" value counts; pending, requested or any other string gives false.
     */
    val isFriend: Boolean get() = relation == Relation.FRIEND
}
