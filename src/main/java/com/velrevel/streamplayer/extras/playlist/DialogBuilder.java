/*
 * Builds and shows dialogs for an activity: a yes/no confirmation, a one-line text input that
 * refuses blank text, and a long snackbar that reports a deletion. Callers chain the setters and
 * then call one show method. Each show method reads the context through a weak reference and does
 * nothing once that context has been collected. The context is cast to Activity, so it must be
 * one. Button presses reach the optional InputDialogListener.
 */
package com.velrevel.streamplayer.extras.playlist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velrevel.streamplayer.R;
import com.velrevel.streamplayer.extras.ThemeUtils;

import java.lang.ref.WeakReference;

public class DialogBuilder {

    private String title;
    private String message;
    /**
     * When emptyError, positiveText or negativeText is still null at show time, it is filled from
     * string resources and kept, so a reused builder keeps that first value.
     */
    private String emptyError;
    private String prefillText;
    private String positiveText;
    private String negativeText;
    private InputDialogListener listener;
    /**
     * Held weakly so a builder that outlives the activity does not keep it alive; every show
     * method checks for null before using it.
     */
    private WeakReference<Context> contextRef;

    /**
     * The message starts empty, so a confirm dialog shown without setMessage gets an empty string
     * rather than null.
     */
    public DialogBuilder(Context context){
        message = "";
        contextRef = new WeakReference<>(context);
    }

    /**
     * Static shorthand for the constructor, used by PlaylistFactory.
     */
    public static DialogBuilder create(Context context){
        return new DialogBuilder(context);
    }

    public DialogBuilder setTitle(String dialogTitle){
        title = dialogTitle;
        return this;
    }

    public DialogBuilder setMessage(String dialogMessage){
        message = dialogMessage;
        return this;
    }

    public DialogBuilder setListener(InputDialogListener dialogListener){
        listener = dialogListener;
        return this;
    }

    public DialogBuilder setPrefillText(String text){
        prefillText = text;
        return this;
    }

    /**
     * The dialog is not cancelable, so back presses and outside taps do nothing; the only way out
     * is one of the two buttons, which call onPositive or onNegative before the dialog closes.
     */
    public void showConfirm(){
        Context context = contextRef.get();
        if (context != null) {
            Activity activity = (Activity) context;

            if (positiveText == null) {
                positiveText = activity.getString(R.string.yes_text);
            }

            if (negativeText == null) {
                negativeText = activity.getString(R.string.no_text);
            }

            // ThemeUtils.getThemeStyle(2) supplies the dialog theme, the same value that showInput
            // uses.
            android.support.v7.app.AlertDialog.Builder builder
                    = new android.support.v7.app.AlertDialog.Builder(activity,
                    ThemeUtils.getThemeStyle(2));
            builder.setTitle(title).
                    setMessage(message).setCancelable(false).
                    setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichBtn) {
                            if (listener != null) {
                                listener.onPositive();
                            }
                        }
                    })
                    .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichBtn) {
                            if (listener != null) {
                                listener.onNegative();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * OK hands the trimmed text to onSubmit only when it is not blank; otherwise emptyError
     * appears under the field and the dialog stays open.
     */
    public void showInput(){
        Context context = contextRef.get();
        if (context != null) {
            Activity activity = (Activity) context;

            if (emptyError == null) {
                emptyError = activity.getString(R.string.form_err_msg_name);
            }

            android.support.v7.app.AlertDialog.Builder builder
                    = new android.support.v7.app.AlertDialog.Builder(activity,
                    ThemeUtils.getThemeStyle(2));
            builder.setTitle(title);

            LayoutInflater inflater = LayoutInflater.from(context);
            // The view is inflated against the activity's content view without being attached, so
            // the layout's root parameters resolve while the dialog owns the view.
            View dialogView = inflater.inflate(R.layout.dialog_single_input, (ViewGroup)
                    activity.findViewById(android.R.id.content), false);
            final EditText input = (EditText) dialogView.findViewById(R.id.input_dialog_entry);
            final TextInputLayout inputWrap =
                    (TextInputLayout) dialogView.findViewById(R.id.input_dialog_entry_wrap);
            builder.setView(dialogView);

            // The empty listeners only make the builder create both buttons. The real handlers are
            // set after show(), because a builder listener always closes the dialog after it runs,
            // which would close it even on blank input.
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            // Null or empty prefill text is skipped, and the field is left untouched.
            if (!TextUtils.isEmpty(prefillText)) {
                input.setText(prefillText);
            }

            final android.support.v7.app.AlertDialog dialog = builder.create();
            // getButton returns the buttons only after the dialog is shown, so show() must come
            // before the listener swaps below.
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Whitespace-only input counts as empty.
                            if (TextUtils.isEmpty(input.getText().toString().trim())) {
                                inputWrap.setError(emptyError);
                            } else {
                                if (listener != null) {
                                    // The text is trimmed before submit, so "  My List " arrives
                                    // as "My List".
                                    listener.onSubmit(input.getText().toString().trim());
                                }
                                // The dialog is dismissed only after a valid submit, and the
                                // listener runs first while the dialog is still open.
                                dialog.dismiss();
                            }
                        }
                    });

            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Cancel closes the dialog without any listener call; onNegative is
                            // reached only from showConfirm.
                            dialog.cancel();
                        }
                    });
        }

    }

    /**
     * Uses the activity's content view as the anchor; a category of "Movies" gives "Movies
     * deleted". Nothing shows when the context is gone or has no content view.
     */
    public void showDeletedSnackbar(String category){
        Context context = contextRef.get();
        if (context != null) {
            Activity mainActivity = (Activity) context;
            View contentView = mainActivity.findViewById(android.R.id.content);
            if (contentView != null) {
                Snackbar.make(contentView, String.format("%s deleted", category),
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
