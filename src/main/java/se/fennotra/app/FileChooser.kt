package se.fennotra.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

private const val TAG = "fennotra"

/**
 * Construct during activity setup. registerForActivityResult throws once the activity is past
 * STARTED.
 */
class FileChooser(activity: AppCompatActivity) {

    private var pending: ValueCallback<Array<Uri>>? = null

    // Hands the picked documents to the waiting callback.
    private val pick = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        deliver(picked(result.resultCode, result.data))
    }

    fun show(
        callback: ValueCallback<Array<Uri>>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        // Answers any earlier unanswered callback with null, so WebView is not left waiting on it.
        deliver(null)
        pending = callback
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        if (params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // Returning true means the callback will be called, so a device
        // without a picker must not leave it hanging: answer null.
        runCatching { pick.launch(intent) }.onFailure { e ->
            Log.e(TAG, "no document picker on this device", e)
            deliver(null)
        }
        return true
    }

    // A pick can hold several documents or a single one.
    private fun picked(resultCode: Int, data: Intent?): Array<Uri>? {
        // A cancelled or empty pick reaches WebView as null, which it treats as cancellation.
        if (resultCode != Activity.RESULT_OK || data == null) return null
        val clip = data.clipData
        // Multiple selection arrives in clipData. A single pick may arrive only in data.
        if (clip != null && clip.itemCount > 0)
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        return data.data?.let { arrayOf(it) }
    }

    // Answers the pending callback at most once.
    private fun deliver(uris: Array<Uri>?) {
        pending?.onReceiveValue(uris)
        pending = null
    }
}
