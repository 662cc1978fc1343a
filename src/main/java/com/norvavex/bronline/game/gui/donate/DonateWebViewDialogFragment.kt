package com.norvavex.bronline.game.gui.donate

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment

/**
 * Shows the donate page in the app when no browser can open it.
 */
class DonateWebViewDialogFragment(private val donateUrl: String) : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = WebView(requireContext()).apply {
        // The payment page needs scripts, and its links stay in this view.
        settings.javaScriptEnabled = true
        webViewClient = WebViewClient()
        loadUrl(donateUrl)
    }
}
