/*
 * Room data-access interface for the bookmarks table, used to add, remove by url, list
 * newest-first and wipe bookmarks.
 */
package com.renviro.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BookmarkDao {
    /**
     * Since url is the primary key, inserting an already-bookmarked url is dropped and the
     * existing row stays.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(bookmark: BookmarkEntity)

    @Query("DELETE FROM bookmarks WHERE url = :url")
    suspend fun deleteByUrl(url: String)

    @Query("SELECT * FROM bookmarks ORDER BY createdAt DESC")
    suspend fun listAll(): List<BookmarkEntity>

    @Query("DELETE FROM bookmarks")
    suspend fun clearAll()
}
