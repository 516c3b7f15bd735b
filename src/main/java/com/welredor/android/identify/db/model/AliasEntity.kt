package com.welredor.android.identify.db.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The alias of one provider (tag). identity is null once cleared, until the server is told.
 * welredorId is the server's profile for the alias, empty until published; stale marks
 * properties that wait to be sent.
 */
@Entity(tableName = "aliases")
internal data class AliasEntity(
    @PrimaryKey val tag: String,
    val identity: String?,
    val properties: Map<String, Any?>,
    val welredorId: String,
    val published: Boolean,
    val stale: Boolean
)
