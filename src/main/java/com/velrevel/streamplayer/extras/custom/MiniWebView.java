/*
 * Adds two entries to the WebView's long-press menu when the press lands on a link: one copies the
 * link to the clipboard and shows a toast, the other passes the link to EventBus.getDefault().post wrapped in a
 * ListItem with EXTRACT_URL. The hit test is read once when the menu is built and captured by the
 * click handler, so both items act on that same link.
 */
package com.velrevel.streamplayer.extras.custom;

import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.velrevel.streamplayer.extras.ListItem;

import org.greenrobot.eventbus.EventBus;

public class MiniWebView extends WebView {

    public MiniWebView(Context context) {
        super(context);
    }

    public MiniWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiniWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);

        final HitTestResult hitTestResult = this.getHitTestResult();

        MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // 10000 and 10001 are the ids given to the two items added below; the handler
                // returns true for any item, marking the click as consumed.
                if (item.getItemId() == 10000) {
                    copyToClipboard(getContext(), hitTestResult.getExtra().toString());
                    Toast.makeText(getContext(), "Copied " + hitTestResult.getExtra().toString(), Toast.LENGTH_SHORT).show();
                }
                if (item.getItemId() == 10001) {
                    EventBus.getDefault().post(new ListItem(ListItem.EXTRACT_URL, hitTestResult.getExtra().toString()));
                }

                return true;
            }
        };

        // Only SRC_ANCHOR_TYPE hits, a plain link without an image, get the items; for that type
        // getExtra holds the link URL.
        if (hitTestResult.getType() == HitTestResult.SRC_ANCHOR_TYPE){
            menu.add(0, 10000, 0, "Copy Link").setOnMenuItemClickListener(handler);
            // The two items sit in separate menu groups, 0 and 1.
            menu.add(1, 10001, 0, "Find Media").setOnMenuItemClickListener(handler);
        }
    }

    private void copyToClipboard(Context context, String copiedText) {

        // Below API 11 only the android.text clipboard exists; from 11 on, the content clipboard
        // takes a ClipData labelled Copied Text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(copiedText);
        }
        else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", copiedText);
            clipboard.setPrimaryClip(clip);
        }
    }
}
