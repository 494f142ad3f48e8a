/*
 * Runs the picker end to end under Robolectric on a seeded external storage. Helpers build
 * FileSelectorActivity for a MIME type and idle the main looper so pending fragment work finishes.
 * They read list rows as their visible text and tap rows by that text. The tests cover filtering,
 * folder navigation and recreation. They also cover the single-pane flow, where
 * FilePropertyActivity is started for result and its result is relayed back, the two-pane layout
 * chosen by the large qualifier, and the thumbnail.
 */
package com.vellaria.android.app.pdfpresenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** P6: browsing external storage, the file's properties and the chosen file's return. */
@RunWith(RobolectricTestRunner.class)
public class FileSelectorTest {

    private File mRoot;

    @Before
    public void setUp() throws Exception {
        // Every test starts from this seeded tree, kept in mRoot for building expected paths.
        mRoot = createStorage();
    }

    /** Fills external storage with a folder, two PDFs, a text file and an image. */
    static File createStorage() throws Exception {
        ShadowMimeTypeMap mimeTypes = shadowOf(MimeTypeMap.getSingleton());
        mimeTypes.addExtensionMimeTypeMapping("pdf", "application/pdf");
        mimeTypes.addExtensionMimeTypeMapping("png", "image/png");
        mimeTypes.addExtensionMimeTypeMapping("txt", "text/plain");
        File root = Environment.getExternalStorageDirectory();
        new File(root, "slides").mkdirs();
        new File(root, "slides/deck.pdf").createNewFile();
        new File(root, "talk.pdf").createNewFile();
        new File(root, "notes.txt").createNewFile();
        // A real encoded 400 x 300 PNG rather than an empty file, so the thumbnail has something
        // to decode.
        FileOutputStream out = new FileOutputStream(new File(root, "photo.png"));
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return root;
    }

    private static FileSelectorActivity select(String type) {
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(FileSelectorActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType(type)).setup().get();
    }

    static ListView list(FragmentActivity activity) {
        // Idling first lets queued fragment transactions run, so the fragment found is the current
        // folder's.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.file_list)).getListView();
    }

    private static List<String> propertyValues(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return entries((ListView) activity.findViewById(R.id.list_property));
    }

    static List<String> entries(ListView list) {
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // File lists hold strings, while the property list holds maps whose "value" entry is
            // the shown text.
            entries.add(item instanceof Map ? (String) ((Map<?, ?>) item).get("value") : item.toString());
        }
        return entries;
    }

    static void tap(ListView list, String entry) {
        // Matches by visible text, so folders are tapped as "slides/".
        int position = entries(list).indexOf(entry);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static FilePropertyActivity showProperties(FileSelectorActivity selector, String name) {
        tap(list(selector), name);
        // In one pane, a file tap starts FilePropertyActivity for result, and the test builds that
        // activity itself from the recorded intent.
        Intent properties = shadowOf(selector).getNextStartedActivityForResult().intent;
        assertEquals(FilePropertyActivity.class.getName(), properties.getComponent().getClassName());
        return Robolectric.buildActivity(FilePropertyActivity.class, properties).setup().get();
    }

    @Test
    public void listShowsFoldersAndTheFilesOfTheRequestedType() {
        List<String> expected = new ArrayList<String>();
        expected.add("slides/");
        // notes.txt and photo.png are hidden under the PDF filter, while the folder is listed
        // whatever it contains.
        expected.add("talk.pdf");
        assertEquals(expected, entries(list(select("application/pdf"))));

        expected.set(1, "photo.png");
        assertEquals(expected, entries(list(select("image/*"))));
    }

    @Test
    public void folderOpensAndBackReturnsToItsParent() {
        FileSelectorActivity selector = select("application/pdf");

        tap(list(selector), "slides/");
        assertEquals("[deck.pdf]", entries(list(selector)).toString());

        // Back inside a subfolder returns to the parent listing rather than leaving the picker.
        selector.onBackPressed();
        assertEquals("[slides/, talk.pdf]", entries(list(selector)).toString());
    }

    @Test
    public void propertiesShowTheFileAndSelectReturnsItToTheCaller() {
        FileSelectorActivity selector = select("application/pdf");
        File talk = new File(mRoot, "talk.pdf");
        FilePropertyActivity properties = showProperties(selector, "talk.pdf");

        List<String> values = propertyValues(properties);
        assertEquals("talk.pdf", values.get(0));
        assertEquals(talk.getPath(), values.get(1));
        // Name first, full path second, and exactly three rows.
        assertEquals(3, values.size());

        properties.findViewById(R.id.button_select).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(properties).getResultCode());
        Intent chosen = shadowOf(properties).getResultIntent();
        assertEquals(Uri.fromFile(talk), chosen.getData());

        // Feeding the property screen's result back makes the selector finish and pass the same
        // URI on to its own caller.
        shadowOf(selector).receiveResult(shadowOf(selector).peekNextStartedActivity(), Activity.RESULT_OK, chosen);
        assertTrue(selector.isFinishing());
        assertEquals(Uri.fromFile(talk), shadowOf(selector).getResultIntent().getData());
    }

    @Test
    public void recreatedPropertyScreenKeepsItsFileAndSelect() {
        FileSelectorActivity selector = select("application/pdf");
        tap(list(selector), "talk.pdf");
        Intent shown = shadowOf(selector).getNextStartedActivityForResult().intent;
        // recreate checks that the file survives a configuration change, not only a fresh start.
        FilePropertyActivity properties = Robolectric.buildActivity(FilePropertyActivity.class, shown)
                .setup().recreate().get();

        assertEquals("talk.pdf", propertyValues(properties).get(0));
        properties.findViewById(R.id.button_select).performClick();
        assertEquals(Uri.fromFile(new File(mRoot, "talk.pdf")), shadowOf(properties).getResultIntent().getData());
    }

    @Test
    @Config(qualifiers = "large")
    public void recreatedTwoPaneSelectorKeepsItsFolderAndFile() {
        // The large qualifier gives the two-pane layout, where the list and the properties live in
        // one activity.
        ActivityController<FileSelectorActivity> controller = Robolectric.buildActivity(FileSelectorActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf")).setup();
        tap(list(controller.get()), "slides/");
        tap(list(controller.get()), "deck.pdf");
        // Both the open folder and the chosen file must come back after recreation.
        FileSelectorActivity selector = controller.recreate().get();

        assertEquals("[deck.pdf]", entries(list(selector)).toString());
        assertEquals("deck.pdf", propertyValues(selector).get(0));
        selector.findViewById(R.id.button_select).performClick();
        assertEquals(Uri.fromFile(new File(mRoot, "slides/deck.pdf")), shadowOf(selector).getResultIntent().getData());
    }

    @Test
    public void imageFileShowsItsThumbnail() throws InterruptedException {
        FilePropertyActivity properties = showProperties(select("image/*"), "photo.png");
        View thumbnail = properties.findViewById(R.id.image_thumbnail);

        // The thumbnail is loaded off the main thread. This polls up to 500 times at 10 ms, about
        // 5 s, idling the looper each round so the posted result is applied.
        for (int i = 0; i < 500 && thumbnail.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // The progress view is hidden once the image is shown.
        assertEquals(View.GONE, properties.findViewById(R.id.progress).getVisibility());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsBothPanesAndSelectReturnsTheFile() {
        FileSelectorActivity selector = select("application/pdf");

        tap(list(selector), "talk.pdf");
        List<String> values = propertyValues(selector);
        assertEquals("talk.pdf", values.get(0));

        // In two panes, select finishes the selector with the result directly, with no property
        // activity in between.
        selector.findViewById(R.id.button_select).performClick();
        assertTrue(selector.isFinishing());
        assertEquals(Uri.fromFile(new File(mRoot, "talk.pdf")), shadowOf(selector).getResultIntent().getData());
    }
}
