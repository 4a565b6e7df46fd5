package app.payment

import android.os.Build
import android.webkit.WebResourceRequest
import java.net.URL

internal object WebViewRequestUtils {
    @JvmStatic
    fun isMainFrameRequest(request: WebResourceRequest?, mainUrl: String): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A null request is treated as main frame.
            request?.isForMainFrame ?: true
        } else {
            // Older platforms lack isForMainFrame, so the request counts as main frame unless its host differs
            val mainHost = runCatching { URL(mainUrl).host }.getOrNull()
            val requestHost = request?.url?.host
            requestHost == null || mainHost == null || requestHost.equals(
                mainHost,
                ignoreCase = true
            )
        }
    }
}
