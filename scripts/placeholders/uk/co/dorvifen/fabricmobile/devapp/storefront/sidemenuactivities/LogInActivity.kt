// Build placeholder: the build compiles it only while src/main/java has no compiled LogInActivity
// (its gaps belong to a later issue); delete it when the real class compiles.
package uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities

import androidx.appcompat.app.AppCompatActivity

class LogInActivity : AppCompatActivity()
