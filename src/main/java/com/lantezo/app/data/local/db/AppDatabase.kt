/*
 * Defines the Room database over seven entity tables, with Converters turning message attachments
 * into JSON columns, and exposes one DAO per area; GroupDao covers both groups and members. build
 * opens the file named NAME. When the stored schema version differs from VERSION and no migration
 * exists, Room drops and recreates every table, so cached lists and message history are lost.
 */
package com.lantezo.app.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.lantezo.app.data.local.dao.ConversationDao
import com.lantezo.app.data.local.dao.FriendDao
import com.lantezo.app.data.local.dao.FriendRequestDao
import com.lantezo.app.data.local.dao.GroupDao
import com.lantezo.app.data.local.dao.MessageDao
import com.lantezo.app.data.local.dao.UserDao
import com.lantezo.app.data.local.entity.ConversationEntity
import com.lantezo.app.data.local.entity.FriendEntity
import com.lantezo.app.data.local.entity.FriendRequestEntity
import com.lantezo.app.data.local.entity.GroupEntity
import com.lantezo.app.data.local.entity.GroupMemberEntity
import com.lantezo.app.data.local.entity.MessageEntity
import com.lantezo.app.data.local.entity.UserEntity

/**
 * 列表与聊天记录的本地缓存。版本号：表结构变更时递增；
 * 表结构不一致时 [fallbackToDestructiveMigration] 重建数据库。
 */
@Database(
    entities = [
        UserEntity::class,
        ConversationEntity::class,
        MessageEntity::class,
        GroupEntity::class,
        GroupMemberEntity::class,
        FriendEntity::class,
        FriendRequestEntity::class
    ],
    version = AppDatabase.VERSION,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun userDao(): UserDao
    abstract fun conversationDao(): ConversationDao
    abstract fun messageDao(): MessageDao
    abstract fun groupDao(): GroupDao
    abstract fun friendDao(): FriendDao
    abstract fun friendRequestDao(): FriendRequestDao

    companion object {
        const val NAME = "lantezo.db"

        /** 版本 1：初版表结构。 */
        const val VERSION = 1

        /**
         * applicationContext keeps the database from holding on to an Activity. Each call builds a
         * new instance over the same file.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, NAME)
                .fallbackToDestructiveMigration()
                .build()
    }
}
