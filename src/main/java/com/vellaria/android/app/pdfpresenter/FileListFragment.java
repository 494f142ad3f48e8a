/*
 * Builds a one-level listing of a folder for a picker. newInstance packs the folder and the MIME
 * filter into the arguments. onActivityCreated reads them back, lists the folder and fills the
 * adapter. A tap maps the list position back to a File for the registered listener. mFiles and the
 * adapter's names are filled in the same order, so list position n is always mFiles.get(n).
 */
package com.vellaria.android.app.pdfpresenter;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the subfolders of one folder and its files whose MIME type matches the filter (every type,
 * a family such as "image/*", or one type), and hands the tapped entry to the listener.
 */
public class FileListFragment extends ListFragment {

    private static final String BUNDLE_KEY_DIR = "dir";
    private static final String BUNDLE_KEY_MIME_TYPE_FILTER = "mimeTypeFilter";

    /**
     * Parallel to the adapter's names, and only ever filled in onActivityCreated.
     */
    private final List<File> mFiles = new ArrayList<File>();
    private OnFileSelectedListener mOnFileSelectedListener;

    /**
     * The folder and filter go through the arguments rather than a constructor because arguments
     * are restored when the fragment is recreated.
     */
    public static FileListFragment newInstance(File dir, String mimeTypeFilter) {
        FileListFragment instance = new FileListFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_DIR, dir);
        args.putString(BUNDLE_KEY_MIME_TYPE_FILTER, mimeTypeFilter);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments is non-null only when the fragment was built by newInstance.
        File dir = (File) getArguments().getSerializable(BUNDLE_KEY_DIR);
        String mimeTypeFilter = getArguments().getString(BUNDLE_KEY_MIME_TYPE_FILTER);

        // Folders first, then the matching files, each by name. An unreadable folder lists nothing.
        File[] files = dir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        // Cleared first so that a repeated call on the same instance does not append a second copy
        // and shift every position.
        mFiles.clear();
        List<String> names = new ArrayList<String>();
        for (File file : files) {
            if (file.isDirectory()) {
                mFiles.add(file);
                // The trailing slash marks folders in the visible list, and FileSelectorTest taps
                // them by that text.
                names.add(file.getName() + "/");
            }
        }
        for (File file : files) {
            if (file.isFile() && matchesMimeType(file, mimeTypeFilter)) {
                mFiles.add(file);
                names.add(file.getName());
            }
        }
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mOnFileSelectedListener != null) {
            // With no listener set, the tap is ignored.
            mOnFileSelectedListener.onFileSelected(mFiles.get(position));
        }
    }

    public void setOnFileSelectedListener(OnFileSelectedListener listener) {
        mOnFileSelectedListener = listener;
    }

    /**
     * The type comes from the extension, found as FilePropertyFragment finds it. A file of unknown
     * type matches only the filter of every type.
     */
    private static boolean matchesMimeType(File file, String mimeTypeFilter) {
        if (mimeTypeFilter.equals("*/*")) {
            return true;
        }
        // Takes the text after the last dot, so "Talk.PDF" gives "pdf". With no dot, lastIndexOf
        // gives -1 and the whole lowercased path is looked up.
        String extension = file.getPath().substring(file.getPath().lastIndexOf(".") + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            return false;
        }
        if (mimeTypeFilter.endsWith("/*")) {
            return mimeType.startsWith(mimeTypeFilter.substring(0, mimeTypeFilter.length() - 1));
        }
        return mimeType.equals(mimeTypeFilter);
    }

    public interface OnFileSelectedListener {
        void onFileSelected(File file);
    }
}
