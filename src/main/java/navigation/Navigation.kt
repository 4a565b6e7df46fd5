package navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import platform.BundleReader

/** An intent for the program's screen of [uri], with [args] as its extras. */
fun createActivityIntent(context: Context, uri: Uri, args: Bundle): Intent {
    val intent = Intent(Intent.ACTION_VIEW, uri)
    intent.setPackage(context.packageName)
    intent.putExtras(args)
    return intent
}

/** A screen's result: its extras. */
fun readActivityResult(data: Intent): Map<String, Any?> = BundleReader.toMap(data.extras)
