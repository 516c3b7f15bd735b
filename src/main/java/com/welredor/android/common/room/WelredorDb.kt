/*
 * Room database declaration that ties the four entity tables to their DAOs. Room generates the
 * implementation of this abstract class and of each DAO accessor.
 */
package com.welredor.android.common.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.welredor.android.errorreporting.db.ErrorDao
import com.welredor.android.errorreporting.db.model.ErrorEntity
import com.welredor.android.event.db.EventDao
import com.welredor.android.event.db.model.EventEntity
import com.welredor.android.identify.db.AliasDao
import com.welredor.android.identify.db.model.AliasEntity
import com.welredor.android.metrics.db.MetricDao
import com.welredor.android.metrics.db.model.MetricEntity

/** The SDK's database, one file per project; its version is the SDK's schema number. */
@Database(
    entities = [ErrorEntity::class, AliasEntity::class, MetricEntity::class, EventEntity::class],
    version = 15,
    exportSchema = false
)
/**
 * Converters declared at database level apply to every entity and DAO listed here, so Date and
 * property-map columns are stored as Long and JSON text.
 */
@TypeConverters(Converters::class)
internal abstract class WelredorDb : RoomDatabase() {
    abstract fun errorDao(): ErrorDao
    abstract fun aliasDao(): AliasDao
    abstract fun metricDao(): MetricDao
    abstract fun eventDao(): EventDao
}
