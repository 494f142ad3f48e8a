/*
 * Shows one file's properties on a screen of its own and hands the file back to the caller when
 * the select button is pressed. onCreate reads the file and the selectable flag from the intent
 * extras and builds a FilePropertyFragment from them. It registers a listener that sets RESULT_OK
 * with the file's URI as data and finishes, so a caller that used startActivityForResult receives
 * the choice.
 */
package com.vellaria.android.app.pdfpresenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.io.File;

public class FilePropertyActivity extends FragmentActivity {

    /**
     * Both extras come from the caller; an absent EXTRA_IS_SELECTABLE reads as false, which leaves
     * the select button disabled.
     */
    public static final String EXTRA_FILE = "file";
    public static final String EXTRA_IS_SELECTABLE = "isSelectable";

    private File mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFile = (File) getIntent().getExtras().getSerializable(EXTRA_FILE);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FilePropertyFragment filePropertyFragment = FilePropertyFragment.newInstance(
                mFile, getIntent().getExtras().getBoolean(EXTRA_IS_SELECTABLE));
        filePropertyFragment.setOnSelectButtonClickListener(
                new FilePropertyFragment.OnSelectButtonClickListener() {
                    @Override
                    public void onClick(File file) {
                        Intent intent = new Intent();
                        intent.setData(Uri.fromFile(file));

                        setResult(RESULT_OK, intent);

                        finish();
                    }
                });
        // The fragment goes straight into the content view, so no layout is set. Replacing drops a
        // fragment restored after recreation, which has no select listener.
        transaction.replace(android.R.id.content, filePropertyFragment);
        transaction.commit();
    }
}
