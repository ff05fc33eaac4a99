/*
 * Builds a dialog whose only view is a file browser list. FileListView starts at the root. Except
 * at the root, each listing begins with root and parent rows; then come readable subdirectories
 * and then files whose extension passes the filter. Each row is a name/path/img map shown through
 * a SimpleAdapter. Tapping a row either changes currentPath and lists again, or, for a file, hands
 * its path and name to the listener in a Bundle. createDialog wraps one such list in an
 * AlertDialog and keeps the latest dialog in a static field.
 */
package com.obnovan.danmeng.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.obnovan.danmeng.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenFileDialogHelper {

    public static interface OnFileSelectedListener {
        /**
         * The Bundle carries the "path" and "name" string keys.
         */
        void onFileSelected(Bundle args);
    }

    static class FileListView
            extends ListView
            implements AdapterView.OnItemClickListener {

        private OnFileSelectedListener listener = null;
        private String currentPath = SEPARATOR;
        /**
         * Rows in display order; onItemClick indexes this list by position, so it must stay in
         * step with the adapter.
         */
        private List<Map<String, Object>> items = null;
        private int dialogId = 0;
        /**
         * Stored in lower case; a null filter becomes empty, which lets every file through.
         */
        private String filterExtensions = null;
        /**
         * Maps extension keys, and SEPARATOR, PARENT_DIR and CURRENT_DIR for the navigation rows
         * and directories, to drawable ids.
         */
        private Map<String, Integer> imageMap = null;

        public FileListView(
                Context context,
                int dialogId,
                OnFileSelectedListener listener,
                String filterExtensions,
                Map<String, Integer> imageMap) {
            super(context);

            this.imageMap = imageMap;
            // Lower-casing here and lower-casing each file's extension in loadFiles makes matching
            // case-insensitive.
            this.filterExtensions = filterExtensions == null ? EMPTY_PATH : filterExtensions.toLowerCase();
            this.listener = listener;
            this.dialogId = dialogId;

            this.setOnItemClickListener(this);

            loadFiles();
        }

        /**
         * Returns the text after the last dot, or empty if there is none: "a.tar.gz" gives "gz"
         * and ".hidden" gives "hidden".
         */
        private String getFileExtension(String path) {
            int idx = path.lastIndexOf('.');
            return idx < 0 ? EMPTY_PATH : path.substring(idx + 1);
        }

        /**
         * The exact key wins, then the "" key as a fallback, then 0. Example: a map with only
         * "mp3" and "" gives "lrc" the "" icon.
         */
        private int getIconFor(String extension) {
            int iconId = 0;
            if (imageMap != null) {

                iconId =
                        imageMap.containsKey(extension) ? imageMap.get(extension) :
                                (imageMap.containsKey(EMPTY_PATH) ? imageMap.get(EMPTY_PATH) : 0);
            }
            return iconId;
        }

        /**
         * Returns the number of entries in the directory before filtering, or -1 when it cannot be
         * listed.
         */
        private int loadFiles() {
            File[] files = null;
            try {

                files = new File(currentPath).listFiles();
            } catch (Exception exc) {

                files = null;
            }
            // listFiles gives null for something that is not a directory or cannot be read; the
            // toast shows and the old rows stay in place.
            if (files == null) {

                Toast toast =
                        Toast.makeText(getContext(), NO_RIGHTS_MESSAGE, Toast.LENGTH_SHORT);
                toast.show();
                return -1;
            }
            if (items != null) {

                items.clear();
            } else {

                items = new ArrayList<Map<String, Object>>(files.length);
            }

            List<Map<String, Object>> dirItems = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> fileItems = new ArrayList<Map<String, Object>>();
            // The "/" row jumps to the root. The ".." row carries currentPath itself, and
            // onItemClick moves to its parent.
            if (!currentPath.equals(SEPARATOR)) {

                Map<String, Object> item = new HashMap<String, Object>();
                item.put("name", SEPARATOR);
                item.put("path", SEPARATOR);
                item.put("img", getIconFor(SEPARATOR));
                items.add(item);

                item = new HashMap<String, Object>();
                item.put("name", PARENT_DIR);
                item.put("path", currentPath);
                item.put("img", getIconFor(PARENT_DIR));
                items.add(item);
            }
            for (File file : files) {

                // Directories whose own listing fails are left out, so only ones that can be
                // opened appear.
                if (file.isDirectory() && file.listFiles() != null) {

                    Map<String, Object> item = new HashMap<String, Object>();
                    item.put("name", file.getName());
                    item.put("path", file.getPath());
                    item.put("img", getIconFor(CURRENT_DIR));
                    dirItems.add(item);
                } else if (file.isFile()) {

                    String extension = getFileExtension(file.getName()).toLowerCase();
                    // The filter is a list of ".ext;" entries. With ".mp3;.wav;", "Song.MP3" gives
                    // "mp3", ".mp3;" is found and the file is kept. Files with no extension pass
                    // only when the filter is empty.
                    if ((filterExtensions == null) || (filterExtensions.length() == 0) || ((extension.length() > 0) && (filterExtensions.indexOf('.' + extension + ';') >= 0))) {

                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put("name", file.getName());
                        item.put("path", file.getPath());
                        item.put("img", getIconFor(extension));
                        fileItems.add(item);
                    }
                }
            }
            // Directories come before files, each group in the order listFiles returned it.
            items.addAll(dirItems);
            items.addAll(fileItems);

            SimpleAdapter adapter =
                    new SimpleAdapter(
                            getContext(),
                            items,
                            R.layout.filedialogitem,
                            new String[]{"img", "name", "path"},
                            new int[]{
                                    R.id.filedialogitem_img,
                                    R.id.filedialogitem_name,
                                    R.id.filedialogitem_path}
                    );
            this.setAdapter(adapter);

            return files.length;
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View ve, int pos, long id) {

            String path = (String) items.get(pos).get("path");
            String name = (String) items.get(pos).get("name");

            // new File("/").getParent() is null, so the root row leads to "/". For ".." on
            // "/sdcard/Music" the parent is "/sdcard".
            if (name.equals(SEPARATOR) || name.equals(PARENT_DIR)) {

                File file = new File(path);
                String parentPath = file.getParent();
                if (parentPath != null) {

                    currentPath = parentPath;
                } else {

                    currentPath = SEPARATOR;
                }
            } else {

                File file = new File(path);
                // A file is reported to the listener, which must not be null, and the listing is
                // not reloaded.
                if (file.isFile()) {

                    Bundle result = new Bundle();
                    result.putString("path", path);
                    result.putString("name", name);

                    listener.onFileSelected(result);
                    return;
                } else if (file.isDirectory())
                    currentPath = path;
            }

            // A path that is neither a file nor a directory leaves currentPath unchanged and lists
            // it again.
            loadFiles();
        }
    }

    /**
     * These strings serve both as row names and as imageMap keys.
     */
    public static final String SEPARATOR = "/";
    public static final String PARENT_DIR = "..";
    public static final String CURRENT_DIR = ".";
    public static final String EMPTY_PATH = "";
    private static final String NO_RIGHTS_MESSAGE = "No rights to access!";
    public static String tag = "OpenFileDialog";
    /**
     * Holds the most recently created dialog; each createDialog call replaces it.
     */
    public static Dialog currentDialog;

    /**
     * dialogId is only passed on to the list.
     */
    public static Dialog createDialog(
            int dialogId,
            Context context,
            String title,
            OnFileSelectedListener onFileSelectedListener,
            String extensionFilter,
            Map<String, Integer> iconMapping) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        FileListView list =
                new FileListView(
                        context,
                        dialogId,
                        onFileSelectedListener,
                        extensionFilter,
                        iconMapping);

        builder.setView(list);

        Dialog dialog = builder.create();
        dialog.setTitle(title);

        currentDialog = dialog;

        return dialog;
    }
}
