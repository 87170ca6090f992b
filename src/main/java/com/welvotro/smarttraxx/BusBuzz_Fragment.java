/*
 * Shows the page at GlobalVariables.busBuzzLink in a WebView with JavaScript enabled.
 */
package com.welvotro.smarttraxx;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BusBuzz_Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.busbuzz_frag, container, false);
        WebView webView = (WebView) view.findViewById(R.id.busBuzzWeb);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(GlobalVariables.busBuzzLink);
        return view;
    }
}
