/*
 * Callbacks from DialogBuilder's confirm buttons and its validated text input.
 */
package com.velrevel.streamplayer.extras.playlist;

public interface InputDialogListener {

    void onPositive();

    void onSubmit(String name);

    void onNegative();
}
