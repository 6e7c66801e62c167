/*
 * Shows a fixed web page in a WebView with swipe-to-refresh. onCreateView inflates the layout,
 * configures the WebView and starts the first load, and the inner client keeps the refresh spinner
 * in step with page loads. A swipe only asks the WebView to reload, and that reload fires
 * onPageStarted and onPageFinished again, so the spinner is shown and hidden by the client rather
 * than by the refresh listener.
 */
package com.velrevel.streamplayer.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrevel.streamplayer.R;

/**
 * Displays the privacy policy page
 *
 */

public class AboutFragment extends Fragment {

    public static final String TAG = AboutFragment.class.getName();

    private ListenerHolder listener;

    private WebView webView;

    private SwipeRefreshLayout refreshLayout;

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        webView = (WebView) view.findViewById(R.id.webview);
        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.webview_refresh);

        // The swipe handler does not stop the spinner itself; it stays on until onPageFinished
        // runs for the reloaded page.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        // The client is set before loadUrl so the very first load already drives the spinner.
        webView.setWebViewClient(new RefreshingWebViewClient());
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCacheEnabled(true);
        // JavaScript and DOM storage let the loaded page run its scripts and use web storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setAppCacheEnabled(true);

        webView.loadUrl("http://app.example/privacy_policy.html");

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private class RefreshingWebViewClient extends WebViewClient{

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true tells WebView the app handled the navigation; since nothing else
            // happens, tapping a link leaves the current page in place.
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Runs for every load, including the first one from onCreateView, so the spinner also
            // shows before any swipe.
            refreshLayout.setRefreshing(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            refreshLayout.setRefreshing(false);
        }
    }

    public interface ListenerHolder {

    }
}
