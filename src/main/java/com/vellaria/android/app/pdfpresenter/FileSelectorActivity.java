/*
 * Browses external storage one directory at a time and, when launched with ACTION_GET_CONTENT,
 * returns the file the user picks. A FileListFragment shows the current directory. Tapping a
 * directory pushes a new list onto the back stack. Tapping a file shows its properties either in a
 * second pane or, on one-pane layouts, in FilePropertyActivity started for a result. A selection
 * arrives through the property fragment's listener or through onActivityResult, and both finish
 * with RESULT_OK and the file URI. onAttachFragment rewires listeners on fragments restored after
 * recreation.
 */
package com.vellaria.android.app.pdfpresenter;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.File;

public class FileSelectorActivity extends FragmentActivity {

    private final static int REQUEST_CODE_FILE_SELECT = 0;

    private FragmentManager mFragmentManager;
    /**
     * True only for ACTION_GET_CONTENT launches; it enables the select button and lets results
     * pass back to the caller.
     */
    private boolean mIsExtraCalling = false;
    private String mMimeTypeFilter = "*/*";

    /**
     * Comes from a boolean resource, so the resource qualifiers decide whether main_layout has a
     * property pane.
     */
    private boolean mHasTwoPanes = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_layout);

        mHasTwoPanes = getResources().getBoolean(R.bool.has_two_panes);

        //GET_CONTENTで呼び出された場合、指定されたMIMEタイプで絞り込み、選択されたファイルを返す
        if (getIntent().getAction().equals(Intent.ACTION_GET_CONTENT)) {
            mIsExtraCalling = true;
            mMimeTypeFilter = getIntent().getType();
            if (mMimeTypeFilter == null) {
                mMimeTypeFilter = "*/*";
            }
        }

        // Root of browsing; its path is the first subtitle.
        File rootDir = Environment.getExternalStorageDirectory();


        ActionBar ab = getActionBar();
        ab.setSubtitle(rootDir.toString());

        ab.setTitle("File Selector");  //ActionBar表示

        mFragmentManager = getSupportFragmentManager();
        // After recreation the restored fragments stay, and onAttachFragment gives them listeners.
        if (savedInstanceState != null) {
            return;
        }
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        FileListFragment fileListFragment = FileListFragment.newInstance(rootDir, mMimeTypeFilter);
        // The listener fields are initialized when the activity is constructed, before onCreate,
        // so they are non-null here.
        fileListFragment.setOnFileSelectedListener(mOnFileSelectedListener);
        transaction.add(R.id.file_list, fileListFragment);

        if (mHasTwoPanes) {
            // Two-pane layouts start with an empty property pane: null file and select disabled.
            FilePropertyFragment filePropertyFragment = FilePropertyFragment.newInstance(null, false);
            transaction.add(R.id.file_property, filePropertyFragment);
        }
        transaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_FILE_SELECT: {
                // A chosen file is passed on only to a GET_CONTENT caller; otherwise, or when the
                // property screen was left without a choice, browsing goes on.
                if (mIsExtraCalling && resultCode == RESULT_OK) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Runs for every fragment attached, including those restored from saved state, whose listeners
     * would otherwise be lost because neither fragment saves them.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof FileListFragment) {
            ((FileListFragment) fragment).setOnFileSelectedListener(mOnFileSelectedListener);
        } else if (fragment instanceof FilePropertyFragment) {
            ((FilePropertyFragment) fragment).setOnSelectButtonClickListener(mOnFileSelectButtonClickListener);
        }
    }

    private FileListFragment.OnFileSelectedListener mOnFileSelectedListener = new FileListFragment.OnFileSelectedListener() {
        @Override
        public void onFileSelected(File file) {
            // A directory replaces the list and resets the property pane in one back-stack
            // transaction, so Back restores both previous panes together.
            if (file.isDirectory()) {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                FileListFragment fileListFragment = FileListFragment.newInstance(file, mMimeTypeFilter);
                fileListFragment.setOnFileSelectedListener(mOnFileSelectedListener);
                transaction.replace(R.id.file_list, fileListFragment);

                if (mHasTwoPanes) {
                    FilePropertyFragment filePropertyFragment = FilePropertyFragment.newInstance(null, false);
                    filePropertyFragment.setOnSelectButtonClickListener(mOnFileSelectButtonClickListener);
                    transaction.replace(R.id.file_property, filePropertyFragment);
                }
                transaction.addToBackStack(null);
                transaction.commit();

                /** SubTitleの設定 */
                ActionBar ab = getActionBar();
                ab.setSubtitle(file.toString());

            } else {
                // In two panes, the property pane is replaced on the back stack, so Back returns
                // to the previous property view; select is enabled only for GET_CONTENT launches.
                if (mHasTwoPanes) {
                    FragmentTransaction transaction = mFragmentManager.beginTransaction();
                    FilePropertyFragment filePropertyFragment = FilePropertyFragment.newInstance(file, mIsExtraCalling);
                    filePropertyFragment.setOnSelectButtonClickListener(mOnFileSelectButtonClickListener);
                    transaction.replace(R.id.file_property, filePropertyFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    /** 1ペインの場合はFilePropertyActivityでプロパティを表示 */
                    Intent intent = new Intent(FileSelectorActivity.this, FilePropertyActivity.class);
                    intent.putExtra(FilePropertyActivity.EXTRA_FILE, file);
                    intent.putExtra(FilePropertyActivity.EXTRA_IS_SELECTABLE, mIsExtraCalling);
                    startActivityForResult(intent, REQUEST_CODE_FILE_SELECT);
                }
            }
        }
    };

    private FilePropertyFragment.OnSelectButtonClickListener mOnFileSelectButtonClickListener = new FilePropertyFragment.OnSelectButtonClickListener() {
        @Override
        public void onClick(File file) {
            Intent intent = new Intent();
            intent.setData(Uri.fromFile(file));

            setResult(RESULT_OK, intent);

            finish();
        }
    };
}
