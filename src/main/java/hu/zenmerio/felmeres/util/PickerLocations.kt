/*
 * Document picker contracts that open where the last pick of the same purpose was, so survey
 * packages, results and acknowledgements each keep their own folder.
 */
package hu.zenmerio.felmeres.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts

object PickerLocations {
    enum class Purpose { SURVEY, RESULTS, ACK }

    private fun prefs(context: Context) = context.getSharedPreferences("picker_locations", Context.MODE_PRIVATE)

    fun remember(context: Context, purpose: Purpose, uri: Uri) {
        prefs(context).edit().putString(purpose.name, uri.toString()).apply()
    }

    private fun withInitial(context: Context, purpose: Purpose, intent: Intent): Intent {
        val last = prefs(context).getString(purpose.name, null)
        if (last != null && Build.VERSION.SDK_INT >= 26) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(last))
        return intent
    }

    class OpenDocument(private val purpose: Purpose) : ActivityResultContracts.OpenDocument() {
        override fun createIntent(context: Context, input: Array<String>) =
            withInitial(context, purpose, super.createIntent(context, input))
    }

    class CreateDocument(private val purpose: Purpose, mime: String) : ActivityResultContracts.CreateDocument(mime) {
        override fun createIntent(context: Context, input: String) =
            withInitial(context, purpose, super.createIntent(context, input))
    }
}
