/*
 * Static helpers that check for installed packages, open a store listing, and fill an avatar image
 * from a URL or from a letter tile.
 */
package com.velrevel.streamplayer.extras.playlist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class PlayStoreUtils {

    /**
     * A lookup that throws NameNotFoundException counts as not installed; flags 0 asks for no
     * extra package details.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isMediaToolboxInstalled(PackageManager packageManager) {
        return isPackageInstalled("com.velrevel.mediatoolbox", packageManager);
    }

    /**
     * Does nothing when the store check fails, and openStore repeats the same check itself.
     */
    public static void openMediaToolboxStore(Activity activity){
        final PackageManager packageManager = activity.getPackageManager();
        if(PlayStoreUtils.isPlayStoreInstalled(packageManager)) {
            PlayStoreUtils.openStore(activity, packageManager,
                    "com.velrevel.mediatoolbox");
        }
    }

    public static boolean isPlayStoreInstalled(PackageManager packageManager) {
        try {
            String installer =
                    (String) packageManager.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES).applicationInfo.loadLabel(packageManager);
            // Parsed as non-empty && ((!startsWith) == false), so this is true only when the label
            // of com.android.vending is non-empty and begins with the checked prefix.
            return !TextUtils.isEmpty(installer) && !installer.startsWith("Google Play") == false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openStore(Activity activity, PackageManager packageManager,
                                       String appName) {
        if(PlayStoreUtils.isPlayStoreInstalled(packageManager)){
            try {
                // Tries the market: scheme first; if no activity handles it, falls back to the
                // https listing with the same package id and request code.
                activity.startActivityForResult(
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appName)),
                        49374);
            } catch (ActivityNotFoundException e) {
                activity.startActivityForResult(
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + appName)),
                        49374);
            }
        }

    }

    /**
     * Load an avatar to ImageView
     * @param avatar ImageView
     * @param artwork url string
     * @param text name string
     */
    public static void loadAvatar(ImageView avatar, String artwork, String text) {
        // Null or empty artwork draws a rectangle holding the upper-cased first letter of text, or
        // "E" when text is empty. The colour is keyed on that letter, so "apple" and "Ant" get the
        // same tile colour.
        if (artwork == null || artwork.isEmpty()) {
            com.amulyakhare.textdrawable.util.ColorGenerator generator = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL;

            String title;
            if (TextUtils.isEmpty(text)) {
                title = "E";
            } else {
                title = String.valueOf(text.charAt(0));
            }

            Drawable drawable = com.amulyakhare.textdrawable.TextDrawable.builder()
                    .buildRect(title.toUpperCase(), generator.getColor(title.toUpperCase()));
            avatar.setImageDrawable(drawable);
        } else {
            // Otherwise Glide loads the URL as a center-cropped bitmap and caches both the source
            // and the result on disk.
            Glide.with(avatar.getContext())
                    .load(artwork).asBitmap().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(avatar);
        }
    }
}
