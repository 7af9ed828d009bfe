package pt.aldalor.mafra_experience

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

/**
 * A web page inside the app, for the dynamic menus. Arguments: "url" and "INFO_THEME" (the title).
 */
class WebviewSimple : Fragment() {
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.webview_simple, container, false)
        val args = requireArguments()
        Utils.navigationBar(v, args.getString("INFO_THEME", ""), requireActivity())
        webView = v.findViewById<WebView>(R.id.webview).apply {
            settings.javaScriptEnabled = true
            // Links open in this view rather than in a browser.
            webViewClient = WebViewClient()
            loadUrl(args.getString("url", ""))
        }
        return v
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }
}
