package com.velrevel.streamplayer.extras;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Public storage folders and file moves for saved media.
 */
public class FileUtils {

    /**
     * The public folder of the given type (Environment.DIRECTORY_MUSIC, _MOVIES, _PICTURES),
     * created when create is set and it does not exist yet.
     */
    public static File getStorageDir(Context context, String envDir, boolean create) {
        File dir = Environment.getExternalStoragePublicDirectory(envDir);
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Moves src to dst: a rename where both lie on one file system, else a copy and a delete of
     * src. False when the move failed.
     */
    public static boolean moveFile(File src, File dst) {
        if (src.renameTo(dst)) {
            return true;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            dst.delete();
            return false;
        }
        return src.delete();
    }
}
