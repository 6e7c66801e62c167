// Stand-in for NoNonsense FilePicker 2.5.x's com.nononsenseapps.filepicker.FilePickerFragment (not served
// by Maven Central): the picker over java.io.File; hidden entries are left out, folders come first, then
// by name.
package com.nononsenseapps.filepicker;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists a folder straight from File.listFiles and sorts it on the caller's thread; a folder that
 * cannot be read gives null there and so shows as empty.
 */
public class FilePickerFragment extends AbstractFilePickerFragment<File> {

    @Override
    public boolean isDir(File file) {
        return file.isDirectory();
    }

    @Override
    public String getName(File file) {
        return file.getName();
    }

    @Override
    public File getParent(File file) {
        return file.getParentFile() != null ? file.getParentFile() : file;
    }

    @Override
    public File getPath(String path) {
        return new File(path);
    }

    @Override
    public String getFullPath(File file) {
        return file.getPath();
    }

    @Override
    public File getRoot() {
        return new File("/");
    }

    @Override
    public Uri toUri(File file) {
        return Uri.fromFile(file);
    }

    @Override
    protected List<File> listFiles(File dir) {
        List<File> files = new ArrayList<>();
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (File f : entries) {
                if (!f.isHidden()) {
                    files.add(f);
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return files;
    }
}
