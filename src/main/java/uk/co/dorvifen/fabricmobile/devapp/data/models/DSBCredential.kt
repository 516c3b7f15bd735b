package uk.co.dorvifen.fabricmobile.devapp.data.models

/**
 * The signed-in account: its user name and the account service's token.
 */
data class DSBCredential(
    val username: String,
    val token: String
)
