/*
 * Exposes methods that page JavaScript can call once this object is added to a WebView as a
 * JavaScript interface; parseMediaOnPage passes a non-empty value to EventBus.getDefault().post as an EXTRACT_URL
 * ListItem, as MiniWebView's Find Media does.
 */
package com.velrevel.streamplayer.extras.custom;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.velrevel.streamplayer.extras.ListItem;

import org.greenrobot.eventbus.EventBus;

public class MediaJsBridge {

    Context context;

    public MediaJsBridge(Context context){
        this.context = context;
    }

    @JavascriptInterface
    public void showToast(String toast) {
        // No-op
    }

    @JavascriptInterface
    public void parseMediaOnPage(String value) {
        if (value != null && !value.isEmpty()) {
            EventBus.getDefault().post(new ListItem(ListItem.EXTRACT_URL, value));
        }
    }
}
