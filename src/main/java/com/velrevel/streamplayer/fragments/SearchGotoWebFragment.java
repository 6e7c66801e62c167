/*
 * Hosts a general browser tab that blocks ad requests and reports page loads to the rest of the
 * app over EventBus. A sticky MODE_SEARCH ListItem carries text typed by the user. A valid web URL
 * is loaded; anything else gets a dialog and an empty SET_QUERY event. Page callbacks from
 * AdvancedWebView toggle the refresh spinner and post HIDE_FAB, SHOW_FAB or SET_QUERY. Lifecycle
 * calls are forwarded to the web view, and onBackPressed steps back through web history.
 */
package com.velrevel.streamplayer.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.PatternsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.ListItem;
import com.velrevel.streamplayer.extras.playback.AdBlocker;

import im.delight.android.webview.AdvancedWebView;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchGotoWebFragment extends Fragment implements AdvancedWebView.Listener {

    private AdvancedWebView webView;

    private SwipeRefreshLayout refreshLayout;

    private final Map<String, Boolean> urlFlags = new HashMap<>();

    @Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_search_goto_web, container, false);

        webView = (AdvancedWebView) view.findViewById(R.id.webkit);
        // Registers this fragment for the page callbacks below, with the activity passed to the
        // library.
        webView.setListener(getActivity(), this);


        webView.setHorizontalScrollBarEnabled(false);
        webView.setInitialScale(1);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.setMixedContentAllowed(true);

		webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                // The WebResourceRequest form of this callback exists only from Lollipop. A
                // blocked ad host gets an empty text/plain body instead of the real response.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(AdBlocker.isAdHost(request.getUrl().toString())) {
                        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                    }

                }
                return super.shouldInterceptRequest(view, request);
            }
        });

        webView.loadUrl("http://google.com");

        // Refresh reloads whatever page is currently shown, not a fixed URL.
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.webview_refresh); refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });

		return view;
	}

    /**
     * Checks whether the text is a web url
     *
     * @param url The text to check
     */
    private static boolean isValidUrl(String url) {
        Pattern p = PatternsCompat.WEB_URL;
        if (TextUtils.isEmpty(url) || !p.matcher(url).matches()) {
            return false;
        }
        return true;
    }

    /**
     * Sticky, so a search entered before this fragment started is handled when onStart registers
     * it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventFragmentCommand(ListItem listItem) {

        if(listItem.getType() == ListItem.MODE_SEARCH) {
            String url = listItem.getName();
            if (isValidUrl(url)) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    webView.loadUrl("http://" + url); // add http if no protocol specified
                } else {
                    webView.loadUrl(url);
                }
            } else {
                new MaterialDialog.Builder(getActivity())
                        .title("URI")
                        .content("Please enter valid web url")
                        .positiveText(R.string.mini_dialog_okay)
                        .show();

                // show() does not wait for the user, so this event is posted while the dialog is
                // still open.
                EventBus.getDefault().post(new ListItem(ListItem.SET_QUERY, ""));
            }
        }

        if(listItem.getType() == ListItem.MODE_402) {

        }
    }

	@Override public void onResume() {
		super.onResume();
        webView.onResume();
	}

	@Override public void onPause() {
        // The web view pauses before the fragment's own pause; onResume resumes it after the
        // fragment.
        webView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		webView.onDestroy();
		super.onDestroy();
	}

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

	@Override
	public void onPageStarted(String url, Bitmap favicon) {
        refreshLayout.setRefreshing(true);
        EventBus.getDefault().post(new ListItem(ListItem.HIDE_FAB));
	}

	@Override
	public void onPageFinished(String url) {
        refreshLayout.setRefreshing(false);
        // Pages on partner-site.example only stop the spinner and post nothing.
        if(url.contains("partner-site.example")) {
            return;
        }
        // Search and video pages send their URL as the query; any other page gets SHOW_FAB with
        // its URL.
        if(url.contains(".google.")
                || url.contains("bing.com")
                || url.contains("youtube.com")
                || url.contains("partner-site.example")

                ) {
            EventBus.getDefault().post(new ListItem(ListItem.SET_QUERY, url));
        } else {
            EventBus.getDefault().post(new ListItem(ListItem.SHOW_FAB, url));
        }
	}

	@Override
	public void onExternalPageRequest(String url) {
	}

    @Override
	public void onPageError(int errorCode, String description, String failingUrl) {
        refreshLayout.setRefreshing(false);
        EventBus.getDefault().post(new ListItem(ListItem.HIDE_FAB));
	}

	@Override
	public void onDownloadRequested(String url,
                  String suggestedFilename,
                  String mimeType,
                  long contentLength,
                  String contentDisposition,
                  String userAgent) {
	}

	/**
	 * Returns false when the back press was used to go back in web history. Returns true when
	 * there is no history and the caller should handle the press.
	 */
	public boolean onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return false;
		}
		return true;
	}

}
