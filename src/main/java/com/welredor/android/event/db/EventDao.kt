package com.welredor.android.event.db

import androidx.room.Dao
import androidx.room.Query
import io.reactivex.Flowable

@Dao
internal interface EventDao {
    @Query("SELECT COUNT(*) FROM events")
    fun countEvents(): Flowable<Int>
}
