package com.welredor.android.identify.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welredor.android.identify.db.model.AliasEntity
import io.reactivex.Flowable

@Dao
internal interface AliasDao {
    @Query("SELECT * FROM aliases WHERE tag = :tag")
    fun alias(tag: String): AliasEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAliases(vararg aliases: AliasEntity)

    @Query("SELECT * FROM aliases WHERE published = 0")
    fun unpublishedAliases(): Flowable<List<AliasEntity>>

    /** Published aliases whose properties wait to be sent. */
    @Query("SELECT * FROM aliases WHERE published = 1 AND stale = 1 AND identity IS NOT NULL")
    fun stalePropertyAliases(): Flowable<List<AliasEntity>>

    /** Only while the tag still holds that identity, so a newer identity is not marked. */
    @Query("UPDATE aliases SET published = 1, welredorId = :welredorId WHERE tag = :tag AND identity = :identity")
    fun setPublished(tag: String, identity: String, welredorId: String)

    @Query("UPDATE aliases SET stale = 0 WHERE tag = :tag AND properties = :properties")
    fun setPropertiesPublished(tag: String, properties: @JvmSuppressWildcards Map<String, Any?>)

    @Query("DELETE FROM aliases WHERE tag = :tag AND identity IS NULL")
    fun deleteClearedAlias(tag: String)
}
