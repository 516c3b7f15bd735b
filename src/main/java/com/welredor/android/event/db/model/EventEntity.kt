package com.welredor.android.event.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * A tracked event, kept until published and purged. context holds the page (title, url, referrer,
 * domain), the user agent and the geo information (country, region, city) at tracking time.
 */
@Entity(tableName = "events")
internal data class EventEntity(
    @PrimaryKey val id: String,
    val userId: String,
    val sessionId: String,
    val visitId: String,
    val name: String,
    val properties: Map<String, Any?>,
    val context: Map<String, Any?>,
    val time: Date,
    val published: Boolean
)
