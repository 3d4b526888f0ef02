// Stand-in for webview_flutter's WebViewClientProxyApi: the client hands each request and its view to [api].
package io.flutter.plugins.webviewflutter

import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

class WebViewClientProxyApi {
    class WebViewClientImpl(val api: (WebView, Any) -> Unit) {
        companion object {
            fun e(c: WebViewClientImpl, view: WebView, request: WebResourceRequest) = c.api(view, request)

            fun onReceivedClientCertRequest(c: WebViewClientImpl, view: WebView, request: ClientCertRequest) = c.api(view, request)
        }
    }
}
