/*
 * Room row for one bookmark, keyed by url so each url is stored once.
 */
package com.renviro.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bookmarks")
data class BookmarkEntity(
    @PrimaryKey val url: String,
    val title: String,
    val createdAt: Long
)
