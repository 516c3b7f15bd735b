/*
 * Room access to stored errors. Published rows stay in the table, so the quota count still
 * includes them until they are pruned by time.
 */
package com.welredor.android.errorreporting.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.welredor.android.errorreporting.db.model.ErrorEntity
import io.reactivex.Flowable
import java.util.Date

@Dao
internal interface ErrorDao {
    @Insert
    fun reportError(error: ErrorEntity)

    /**
     * A Room Flowable re-emits whenever the errors table changes, including after setReported.
     */
    @Query("SELECT * FROM errors WHERE published = 0 ORDER BY id")
    fun unpublishedErrors(): Flowable<List<ErrorEntity>>

    @Query("UPDATE errors SET published = 1 WHERE id = :id")
    fun setReported(id: Long)

    /** Errors reported since the given time, published or not: the quota counts them all. */
    @Query("SELECT COUNT(*) FROM errors WHERE time >= :since")
    fun countErrors(since: Date): Flowable<Int>

    @Query("DELETE FROM errors WHERE time < :before")
    fun dropErrors(before: Date)

    @Query("DELETE FROM errors")
    fun deleteAllErrors()
}
