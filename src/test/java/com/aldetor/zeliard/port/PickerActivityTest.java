/*
 * Robolectric tests that drive PickerActivity from the launcher and shortcut intents. They read
 * the screen as the texts of the root layout's children: the message first, then the buttons at
 * the FOLDER, ZIP and PLAY indexes. A pick is simulated by clicking a button to capture the
 * document picker intent, then feeding back a result, joining the zeliard-import thread and idling
 * the main looper so the UI updates it posts run. The game counts as installed when the required
 * files sit in the external files folder named game, which is also where imports are checked.
 */
package com.aldetor.zeliard.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Xml;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {
    /**
     * Indexes into the root layout; index 0 is the message text.
     */
    private static final int FOLDER = 1, ZIP = 2, PLAY = 3;
    private final Context ctx = RuntimeEnvironment.getApplication();

    private File gameDir() {
        return new File(ctx.getExternalFilesDir(null), "game");
    }

    private void installGame() throws Exception {
        for (String name : GameFiles.REQUIRED) GameFilesTest.write(new File(gameDir(), name), name);
    }

    private PickerActivity launch(Intent intent) {
        return Robolectric.buildActivity(PickerActivity.class, intent).setup().get();
    }

    private Intent launcherIntent() {
        return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    }

    /** The intent that res/xml/shortcuts.xml gives the launcher shortcut. */
    private Intent shortcutIntent() throws Exception {
        Resources res = ctx.getResources();
        XmlResourceParser p = res.getXml(R.xml.shortcuts);
        // Skips events until the first intent start tag, so the shortcuts file must contain one.
        while (p.next() != XmlPullParser.START_TAG || !p.getName().equals("intent")) { }
        // The parser is positioned on the intent tag, so parseIntent reads that tag's attributes
        // and children.
        return Intent.parseIntent(res, p, Xml.asAttributeSet(p));
    }

    private static ViewGroup layout(Activity a) {
        // The first child of the content frame is the picker's root layout.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The picker's text, then the label of each button in order. */
    private static List<String> screen(Activity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < layout(a).getChildCount(); i++)
            out.add(((TextView) layout(a).getChildAt(i)).getText().toString());
        return out;
    }

    private List<String> firstRun(Activity a, int message) {
        // Zero adds no message; otherwise, for example, firstRun(a, R.string.picker_invalid)
        // expects the invalid text, a blank line, then the first-run text.
        String text = message == 0 ? "" : a.getString(message) + "\n\n";
        return List.of(text + a.getString(R.string.picker_first), "Folder", "Zip");
    }

    /** Clicks a button and returns the picker intent it started. */
    private static Intent click(Activity a, int button) {
        layout(a).getChildAt(button).performClick();
        // The started intent is consumed, so the next call sees the next activity started.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Answers the picker, waits for the import and runs what it posts back. */
    private static void answer(Activity a, Intent picker, int result, Uri uri) throws Exception {
        // A null uri sends no data intent, as a picker gives when nothing is chosen.
        shadowOf(a).receiveResult(picker, result, uri == null ? null : new Intent().setData(uri));
        // getAllStackTraces lists only live threads, so an import that has already ended is not
        // joined.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("zeliard-import")) t.join();
        // Runs the callbacks the import posted to the main thread after it finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Uri zipFile(String... names) throws Exception {
        File f = File.createTempFile("pick", ".zip", ctx.getCacheDir());
        Files.write(f.toPath(), GameFilesTest.zip(names));
        return Uri.fromFile(f);
    }

    private static void assertGameStarted(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ZeliardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void firstStartShowsFirstRunTextAndNoPlay() {
        // With no game present, no Play button may appear.
        PickerActivity a = launch(launcherIntent());
        assertEquals(firstRun(a, 0), screen(a));
    }

    @Test public void installedGameStartsAtOnce() throws Exception {
        installGame();
        assertGameStarted(launch(launcherIntent()));
    }

    @Test public void zipImportInstallsAndStartsGame() throws Exception {
        PickerActivity a = launch(launcherIntent());
        Intent picker = click(a, ZIP);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The names are mixed-case, one folder down, plus a __MACOSX copy. Exactly the three
        // required upper-case names must be installed.
        answer(a, picker, Activity.RESULT_OK, zipFile("Game/zelres1.sar", "Game/ZelRes2.SAR",
                "Game/ZELRES3.SAR", "__MACOSX/ZELRES1.SAR"));
        assertGameStarted(a);
        assertEquals(List.of(GameFiles.REQUIRED), GameFilesTest.names(gameDir()));
    }

    @Test public void zipWithoutAllFilesIsInvalid() throws Exception {
        PickerActivity a = launch(launcherIntent());
        // ZELRES3.SAR is missing. The first-run screen must return with the invalid message, both
        // buttons enabled, the activity still open and the cache import folder removed.
        answer(a, click(a, ZIP), Activity.RESULT_OK, zipFile("ZELRES1.SAR", "ZELRES2.SAR"));
        assertEquals(firstRun(a, R.string.picker_invalid), screen(a));
        assertTrue(layout(a).getChildAt(FOLDER).isEnabled() && layout(a).getChildAt(ZIP).isEnabled());
        assertFalse(a.isFinishing());
        assertFalse(new File(a.getCacheDir(), "import").exists());
    }

    @Test public void unsafeZipFailsWithTheReason() throws Exception {
        PickerActivity a = launch(launcherIntent());
        // A parent-relative entry must fail, with the reason on its own line after the failed
        // text.
        answer(a, click(a, ZIP), Activity.RESULT_OK, zipFile("../ZELRES1.SAR"));
        assertEquals(a.getString(R.string.picker_failed) + "\nunsafe zip entry: ../ZELRES1.SAR\n\n"
                + a.getString(R.string.picker_first), screen(a).get(0));
    }

    @Test public void folderImportFindsTheGameOneFolderDown() throws Exception {
        // Lower-case copies under Pick/Game let the tree pick of Pick test both the search one
        // folder down and the name folding.
        File storage = Environment.getExternalStorageDirectory();
        for (String name : GameFiles.REQUIRED)
            GameFilesTest.write(new File(storage, "Pick/Game/" + name.toLowerCase()), name);
        // Registering the provider under its authority lets the activity's content resolver reach
        // the tree uri.
        Robolectric.setupContentProvider(ExternalStorageProvider.class,
                ExternalStorageProvider.AUTHORITY);
        PickerActivity a = launch(launcherIntent());
        Intent picker = click(a, FOLDER);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        answer(a, picker, Activity.RESULT_OK,
                DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "Pick"));
        assertGameStarted(a);
        assertEquals(List.of(GameFiles.REQUIRED), GameFilesTest.names(gameDir()));
    }

    @Test public void shortcutRepicksOnlyAnInstalledGame() throws Exception {
        // Unlike the launcher, the shortcut does not start an installed game at once; it shows the
        // repick text with a Play button.
        PickerActivity a = launch(shortcutIntent());
        assertEquals(firstRun(a, 0), screen(a));
        installGame();
        a = launch(shortcutIntent());
        assertEquals(List.of(a.getString(R.string.picker_repick), "Folder", "Zip", "Play"),
                screen(a));
        layout(a).getChildAt(PLAY).performClick();
        assertGameStarted(a);
    }

    @Test public void cancelledOrLateResultChangesNothing() throws Exception {
        PickerActivity a = launch(launcherIntent());
        Intent picker = click(a, ZIP);
        Uri game = zipFile(GameFiles.REQUIRED);
        // A cancel leaves the first-run screen unchanged.
        answer(a, picker, Activity.RESULT_CANCELED, game);
        assertEquals(firstRun(a, 0), screen(a));
        // An OK with the full zip starts the import. The later OK with an incomplete zip must not
        // replace the copying message or stop the game from starting.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(game));
        answer(a, picker, Activity.RESULT_OK, zipFile("ZELRES1.SAR"));
        assertGameStarted(a);
        assertEquals(a.getString(R.string.picker_copying), screen(a).get(0));
    }
}
