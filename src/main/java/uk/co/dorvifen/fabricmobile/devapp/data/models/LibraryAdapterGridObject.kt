/*
 * Immutable row for one library grid cell: identity, display text, ownership, download state, PDF
 * format, price and ordering value.
 */
package uk.co.dorvifen.fabricmobile.devapp.data.models

data class LibraryAdapterGridObject(
        val id : String,
        val title: String?,
        val thumbnail : String?,
        val owned : Boolean,
        val free : Boolean,
        val downloadStatus : Issue.DownloadStatus?,
        val legacyType : Issue.PdfFormat?,
        val priceTag : String?,
        val order : Long
        )
