package com.renviro.app.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface TabDao {
    @Query("DELETE FROM tabs")
    suspend fun clearAll()

    @Upsert
    suspend fun upsertAll(tabs: List<TabEntity>)

    @Query("SELECT * FROM tabs ORDER BY sortOrder")
    suspend fun listAll(): List<TabEntity>
}
