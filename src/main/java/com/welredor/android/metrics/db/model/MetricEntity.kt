package com.welredor.android.metrics.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** One public call of a sampled user, kept until published. */
@Entity(tableName = "metrics")
internal data class MetricEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val time: Date,
    val durationInMs: Long,
    val userId: String,
    val domain: String?
)
