package uk.co.dorvifen.fabricmobile.devapp.data.models

/**
 * A section of an issue; its title and place are in the content object of the same id.
 */
data class Section(val id: String)
