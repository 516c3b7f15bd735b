// Build placeholder: the build compiles it only while src/main/java has no CustomRecyclerView
// (its gaps belong to the downloads issue); delete it when the real class compiles.
package uk.co.dorvifen.fabricmobile.devapp.storefront.customviews

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class CustomRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs)
