/*
 * Room queue of stored metrics: rows are inserted in batches, read lowest id first in pages of
 * limit through a Flowable, and deleted by id.
 */
package com.welredor.android.metrics.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.welredor.android.metrics.db.model.MetricEntity
import io.reactivex.Flowable

@Dao
internal interface MetricDao {
    @Insert
    fun insertMetrics(metrics: List<MetricEntity>)

    @Query("SELECT * FROM metrics ORDER BY id LIMIT :limit")
    fun unpublishedMetrics(limit: Int): Flowable<List<MetricEntity>>

    @Query("DELETE FROM metrics WHERE id IN (:ids)")
    fun deleteMetrics(ids: List<Long>)
}
