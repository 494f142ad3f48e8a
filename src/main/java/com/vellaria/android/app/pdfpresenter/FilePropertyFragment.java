/*
 * Displays the name, path and last-modified time of one file in a list, with a thumbnail for image
 * files and a select button that reports the file to a registered listener. The file travels in
 * the arguments bundle from newInstance and is carried across recreation through the saved state
 * under the same key. Views are looked up in onCreateView and filled in onActivityCreated. For
 * image types, onActivityCreated starts a background task that decodes a downscaled bitmap and
 * swaps the progress bar for it. A null file leaves an empty view with the button disabled.
 */
package com.vellaria.android.app.pdfpresenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilePropertyFragment extends Fragment {

    private static final String BUNDLE_KEY_FILE = "file";
    private static final String BUNDLE_KEY_SELECT_BUTTON_ENABLE = "selectButtonEnable";

    /**
     * May be null; the host passes null to show an empty pane.
     */
    private File mFile;
    private ImageView mThumbnailView;
    private ProgressBar mProgressBar;
    private ListView mPropertyList;
    private Button mSelectButton;
    /**
     * Not kept in any bundle, so after recreation it stays null and clicks do nothing until the
     * host sets it again.
     */
    private OnSelectButtonClickListener mOnSelectButtonClickListener;

    /**
     * The select flag is read only from the arguments, which stay with the fragment, so
     * onSaveInstanceState does not write it.
     */
    public static FilePropertyFragment newInstance(File file, boolean isSelectButtonEnable) {
        FilePropertyFragment instance = new FilePropertyFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_FILE, file);
        args.putBoolean(BUNDLE_KEY_SELECT_BUTTON_ENABLE, isSelectButtonEnable);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prefers the saved state so the file survives recreation; on first creation only the
        // arguments hold it.
        Bundle state = savedInstanceState;
        if (state == null) {
            state = getArguments();
        }

        mFile = (File) state.getSerializable(BUNDLE_KEY_FILE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(BUNDLE_KEY_FILE, mFile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_property_fragment, container, false);
        mThumbnailView = (ImageView) view.findViewById(R.id.image_thumbnail);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        mPropertyList = (ListView) view.findViewById(R.id.list_property);
        mSelectButton = (Button) view.findViewById(R.id.button_select);

        /** File Selectから起動された場合のみEnableにする */
        mSelectButton.setEnabled(getArguments().getBoolean(BUNDLE_KEY_SELECT_BUTTON_ENABLE));
        mSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnSelectButtonClickListener != null) {
                    mOnSelectButtonClickListener.onClick(mFile);
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so for a null file it overrides the enabled state set
        // there, and the list is cleared.
        if (mFile == null) {
            mThumbnailView.setVisibility(View.GONE);
            mPropertyList.setAdapter(null);
            mSelectButton.setEnabled(false);
        } else {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

            // Each map is one list row; its "name" and "value" keys are bound to text_name and
            // text_value by the adapter below.
            List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
            Map<String,String> data;

            data = new HashMap<String, String>();
            data.put("name", getString(R.string.file_property_name));
            data.put("value", mFile.getName());
            dataList.add(data);

            data = new HashMap<String, String>();
            data.put("name", getString(R.string.file_property_path));
            data.put("value", mFile.getPath());
            dataList.add(data);

            data = new HashMap<String, String>();
            data.put("name", getString(R.string.file_property_last_modified));

            /** 日時のフォーマットを変える際は以下を修正 */
            Date date = new Date(mFile.lastModified());
            // Joins the device's date and time formats with a space; lastModified() is 0 for a
            // missing or unreadable file, which shows the epoch.
            data.put("value", dateFormat.format(date) + " " + timeFormat.format(date));

            dataList.add(data);

            // Takes the text after the last dot, lowercased: "/sdcard/Pics/Photo.JPG" gives "jpg",
            // which maps to image/jpeg and starts the thumbnail task; a path without a dot yields
            // the whole path.
            String extension = mFile.getPath().substring(mFile.getPath().lastIndexOf(".") + 1);
            extension = extension.toLowerCase();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null && mimeType.matches("image/.*")) {
                // Aims for a thumbnail about 100 pixels tall.
                new LoadThumbnailTask(100).execute(mFile.getPath());
            }

            SimpleAdapter adapter = new SimpleAdapter(
                    getActivity(), dataList, R.layout.file_property_list_item,
                    new String[]{"name", "value"}, new int[]{R.id.text_name, R.id.text_value});
            mPropertyList.setAdapter(adapter);
        }
    }

    public void setOnSelectButtonClickListener(OnSelectButtonClickListener listener) {
        mOnSelectButtonClickListener = listener;
    }

    private class LoadThumbnailTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Target height in pixels, used only to pick the subsampling factor.
         */
        private final int mResizedHeight;

        public LoadThumbnailTask(int resizedHeight) {
            mResizedHeight = resizedHeight;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mThumbnailView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String filePath = params[0];

            // The first pass sets inJustDecodeBounds, so only the image size is read and no pixels
            // are allocated.
            BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
            bmpOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, bmpOptions);

            // Integer division: a 1200-pixel-tall image gives 12, which BitmapFactory rounds down
            // to a power of two, 8; an image under 100 pixels gives 0, treated as 1, so it decodes
            // at full size.
            bmpOptions.inSampleSize = bmpOptions.outHeight / mResizedHeight;
            bmpOptions.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(filePath, bmpOptions);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);
            // A null bitmap, from an unreadable or undecodable file, leaves the thumbnail hidden
            // and only removes the progress bar.
            if (result != null) {
                mThumbnailView.setImageBitmap(result);
                mThumbnailView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Implemented by the hosting activities to receive the shown file when select is pressed.
     */
    public interface OnSelectButtonClickListener {
        void onClick(File file);
    }
}
