/*
 * Shows a web search page in a retained fragment and reloads it when the app posts search
 * commands. A sticky ListItem event picks a search URL from Settings and loads it. The page client
 * records each finished URL in currentUrl, which pull-to-refresh reloads and the saved state
 * restores. When a finished page is on one of the listed search hosts, injectScript adds the
 * script from Settings to it, and that script can call back through the bridge registered as
 * "Ytdl". Events arrive only between onStart and onStop.
 */
package com.velrevel.streamplayer.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velrevel.streamplayer.MyApp;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.Settings;
import com.velrevel.streamplayer.extras.custom.MediaJsBridge;
import com.velrevel.streamplayer.extras.custom.MiniWebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchEngineWebFragment extends Fragment {
    private WebView webView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;

    private String searchUrl;
    private String searchSuffix;
    private boolean resultPage = false;
    private Settings settings;

    /**
     * Last URL loaded or finished. The retained instance keeps it across rotation, and the key
     * "CU" keeps it across process death.
     */
    private String currentUrl;
    private boolean viewReady = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("CU", currentUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps settings, currentUrl and the web view across configuration changes, which is why
        // onCreateView has to handle a web view that already exists.
        setRetainInstance(true);
        settings = new Settings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search_engine_web, container, false);

        // The retained instance gets a new web view with each view; the old one is let go here.
        if (webView != null) webView.destroy();
        webView = (MiniWebView) view.findViewById(R.id.webkit);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.webview_refresh);

        registerForContextMenu(webView);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new SearchWebViewClient());
        // Pages can call the bridge's methods as window.Ytdl; this needs JavaScript, which is
        // enabled below.
        webView.addJavascriptInterface(new MediaJsBridge(getActivity()), "Ytdl");

        webView.setHorizontalScrollBarEnabled(false);
        // An initial scale of 1 with a wide viewport opens the page zoomed out to fit its full
        // width.
        webView.setInitialScale(1);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.requestFocus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        }

        // A saved URL takes priority over the home page, so a recreated process reopens the last
        // page.
        if (savedInstanceState != null) {
            currentUrl = savedInstanceState.getString("CU");
        } else {
            currentUrl = settings.getHomeUrl();
        }
        // The new web view starts blank, so the saved page is loaded as well as the home page.
        webView.loadUrl(currentUrl);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.loadUrl(currentUrl);
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.app_stream_loading);
        progressBar.setVisibility(View.GONE);

        viewReady = true;
        return view;
    }

    /**
     * Sticky and on the main thread: the last posted ListItem is delivered again when onStart
     * registers, and by then onCreateView has set up the web view. Any engine value other than
     * "google" selects Bing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventFragmentCommand(ListItem filter) {

        if(settings.getSearchEngine().equals("google")) {
            this.searchUrl = settings.getGoogleSearchUrl();
        } else {
            this.searchUrl = settings.getBingSearchUrl();
        }

        this.searchSuffix = settings.getSearchSitesExclude();

        // The exclusion suffix is appended before encoding. For example, the name "jazz" with the
        // suffix " -site:a.com" becomes "jazz%20-site%3Aa.com", which is appended to the search
        // URL.
        if(filter.getType() == ListItem.MODE_SEARCH) {
            String query = Uri.encode( filter.getName()+ searchSuffix );
            String searchStr = searchUrl + query;
            MyApp.logWithSource(this, "search load " + searchStr);
            currentUrl = searchStr;
            webView.stopLoading();
            webView.loadUrl(searchStr);
        }

        // MODE_402 returns to the engine's search URL with no query.
        if(filter.getType() == ListItem.MODE_402) {
            currentUrl = searchUrl;
            webView.stopLoading();
            webView.loadUrl(searchUrl);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        MyApp.logWithSource(this, "search web fragment on stop");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // The client is detached before destroy, so no later page callback reaches refreshLayout
        // or progressBar.
        if (webView != null) {
            webView.clearHistory();
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Builds a javascript: snippet that adds a script element to the page head, with the Settings
     * script as its body. The script travels Base64-encoded and the page decodes it with atob, so
     * quotes or line breaks in the script cannot break the surrounding string literal. getBytes
     * uses the platform default charset.
     */
    public void injectScript() {

		String miniJs = new Settings().getMiniJs();

           byte[] data = miniJs.getBytes();
            String base64 = Base64.encodeToString(data, Base64.NO_WRAP);

            String wrapperStart = "javascript:(function() {";
            String decoder = "var parent = document.getElementsByTagName('head').item(0);" +
                    "var script = document.createElement('script');" +
                    "script.type = 'text/javascript';" +
                    // Tell the browser to BASE64-decode the string into your script !!!
                    "script.innerHTML = window.atob('" + base64 + "');" +
                    "parent.appendChild(script)";
            String wrapperEnd = "})()";
            String finalStr = wrapperStart + decoder + wrapperEnd;

        // evaluateJavascript exists only from KitKat; older versions run the same javascript: URL
        // through loadUrl.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MyApp.logWithSource(this, "Evaluate Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
            webView.evaluateJavascript(finalStr, null);
        } else {
            MyApp.logWithSource(this, "LoadUrl Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
            webView.loadUrl(finalStr);
        }
    }

    /**
     * Drives the refresh spinner, script injection and currentUrl from page load events.
     */
    private class SearchWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            refreshLayout.setRefreshing(true);
            resultPage = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            refreshLayout.setRefreshing(false);

            MyApp.logWithSource(this, "web load url: " + url);

            progressBar.setVisibility(View.GONE);

            // Pages on the search hosts get the script; any other page is marked as a result page.
            if (url.contains("google.")
                    || url.contains("bing.")
                    || url.contains("partner-site.example")
                    || url.contains("app-site.example")
                    ) {
                resultPage = false;
                injectScript();
            } else {
                resultPage = true;
            }

            // Recording the finished URL makes refresh and saved state follow the page actually
            // reached, including after redirects.
            currentUrl = url;

        }
    }

}
