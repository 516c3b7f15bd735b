package com.welredor.android.event.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.welredor.android.event.db.model.EventEntity
import io.reactivex.Flowable

@Dao
internal interface EventDao {
    @Query("SELECT COUNT(*) FROM events")
    fun countEvents(): Flowable<Int>

    @Insert
    fun insertEvent(event: EventEntity)

    @Query("SELECT COUNT(*) FROM events WHERE published = 0")
    fun countUnpublishedEvents(): Flowable<Int>

    /** The oldest events that wait to be sent, in the order they were tracked. */
    @Query("SELECT * FROM events WHERE published = 0 ORDER BY time, rowid LIMIT :limit")
    fun unpublishedEvents(limit: Int): List<EventEntity>

    @Query("UPDATE events SET published = 1 WHERE id IN (:ids)")
    fun setPublished(ids: List<String>)

    @Query("SELECT COUNT(*) FROM events WHERE published = 1")
    fun countPublishedEvents(): Flowable<Int>

    /** Deletes the published events of other users and all but the user's newest `keep` published ones. */
    @Query(
        "DELETE FROM events WHERE published = 1 AND (userId != :userId OR id NOT IN " +
            "(SELECT id FROM events WHERE published = 1 AND userId = :userId ORDER BY time DESC, rowid DESC LIMIT :keep))"
    )
    fun purgeEvents(userId: String, keep: Int)
}
