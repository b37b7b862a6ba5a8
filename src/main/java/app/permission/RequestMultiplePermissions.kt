/*
 * Requests several runtime permissions through the activity result API. createIntent puts the
 * permission array into the request intent. getSynchronousResult skips the request when nothing is
 * asked or everything is already granted. Otherwise parseResult maps each returned permission to
 * whether it was granted.
 */
package app.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult
import androidx.core.content.ContextCompat

class RequestMultiplePermissions :
    ActivityResultContract<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>() {

    companion object {
        fun buildRequestIntent(input: Array<String>): Intent =
            Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
    }

    override fun createIntent(context: Context, input: Array<String>) =
        buildRequestIntent(input)

    override fun getSynchronousResult(context: Context, input: Array<String>):
            SynchronousResult<Map<String, Boolean>>? {
        // Empty input yields an empty map at once, without showing any request.
        if (input.isEmpty()) return SynchronousResult(emptyMap())
        for (permission in input) {
            if (ContextCompat.checkSelfPermission(context, permission) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // A single missing permission sends the full array, including permissions already
                // granted, through the request intent.
                return null
            }
        }
        return SynchronousResult(input.associateWith { true })
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> = when {
        // A cancelled or failed request gives an empty map, not false entries.
        resultCode != Activity.RESULT_OK -> emptyMap()
        intent == null -> emptyMap()
        else -> {
            val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
            val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
            if (grantResults == null || permissions == null) {
                emptyMap()
            } else {
                // Pairs the parallel arrays; zip stops at the shorter one. Permissions [A, B] with
                // results [0, -1] give {A=true, B=false}, and a repeated permission keeps its last
                // result.
                permissions.asList().zip(
                    grantResults.map { it == PackageManager.PERMISSION_GRANTED }
                ).toMap()
            }
        }
    }
}
