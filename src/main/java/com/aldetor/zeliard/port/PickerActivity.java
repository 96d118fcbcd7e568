/*
 * Shows a start screen that either launches the game at once or lets the user import data from a
 * folder or a zip through the system document picker. onCreate decides which. The buttons fire
 * picker intents whose results arrive in onActivityResult, which hands the work to a background
 * thread. That thread stages files under the cache directory, installs them via GameFiles into
 * gameDir, and posts success or an error message back to the UI thread. The busy flag is read and
 * written only on the UI thread, and it keeps a second import from starting while one runs.
 */
package com.aldetor.zeliard.port;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Import of the original Zeliard game files (SAR archives), either a folder
 * picked via the Storage Access Framework or a zip to extract. Files land in
 * getExternalFilesDir()/game. Blocking copies run on a worker thread so
 * the UI stays responsive on slow storage.
 */
public class PickerActivity extends Activity {
    /**
     * These codes tell onActivityResult which picker returned; any code other than REQ_ZIP takes
     * the folder path.
     */
    private static final int REQ_FOLDER = 1, REQ_ZIP = 2;
    /**
     * Column order is relied on: findGameDoc and copyFolder read index 0 as the document id, 1 as
     * the display name and 2 as the MIME type.
     */
    private static final String[] KID_COLS = {
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE };

    /** Asks for the picker even when game files are already installed. */
    static final String EXTRA_REPICK = "repick";

    private TextView msg;
    private Button bFolder, bZip;
    private boolean busy;

    private File gameDir() {
        File ext = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable.
        if (ext == null) ext = getFilesDir();   // fall back to internal storage
        return new File(ext, "game");
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // An installed game starts directly unless a re-pick was requested.
        final boolean repick = getIntent().getBooleanExtra(EXTRA_REPICK, false);
        // startGame finishes this activity, so the method returns before any views are built.
        if (!repick && GameFiles.isGameDir(gameDir())) { startGame(); return; }

        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER);
        l.setPadding(48, 24, 48, 24);
        msg = new TextView(this);
        msg.setTextSize(16f);
        msg.setGravity(Gravity.CENTER);
        // The re-pick prompt appears only when a complete install already exists; otherwise the
        // first-run text is shown.
        msg.setText(getString(repick && GameFiles.isGameDir(gameDir())
                ? R.string.picker_repick : R.string.picker_first));
        bFolder = new Button(this);
        bFolder.setText(R.string.picker_folder);
        bFolder.setOnClickListener(v -> pickFolder());
        bZip = new Button(this);
        bZip.setText(R.string.picker_zip);
        bZip.setOnClickListener(v -> pickZip());
        l.addView(msg); l.addView(bFolder); l.addView(bZip);
        // Play lets the user leave a re-pick without importing anything.
        if (repick && GameFiles.isGameDir(gameDir())) {
            Button play = new Button(this);
            play.setText(R.string.picker_play);
            play.setOnClickListener(v -> startGame());
            l.addView(play);
        }
        setContentView(l);
    }

    private void startGame() {
        startActivity(new Intent(this, ZeliardActivity.class));
        finish();
    }

    private void pickFolder() {
        startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_FOLDER);
    }

    private void pickZip() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
            "application/zip", "application/x-zip-compressed",
            "application/octet-stream" });
        startActivityForResult(i, REQ_ZIP);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled pickers are dropped, and so are results that arrive while an import is
        // running.
        if (res != RESULT_OK || data == null || data.getData() == null || busy) return;
        Uri uri = data.getData();
        busy = true;
        // The buttons are re-enabled only on failure, since success leaves this activity.
        bFolder.setEnabled(false);
        bZip.setEnabled(false);
        msg.setText(R.string.picker_copying);
        new Thread(() -> {
            String err = null;
            File staging = new File(getCacheDir(), "import");
            try {
                // Leftovers from an interrupted earlier import are cleared so they cannot be
                // installed.
                GameFiles.deleteTree(staging);
                staging.mkdirs();
                if (req == REQ_ZIP) {
                    try (InputStream in = getContentResolver().openInputStream(uri)) {
                        GameFiles.extractZip(in, staging);
                    }
                } else {
                    // If no folder holding the first required file is found, staging stays empty
                    // and install returns -1, which is reported as invalid.
                    String root = findGameDoc(uri,
                            DocumentsContract.getTreeDocumentId(uri), 0);
                    if (root != null) copyFolder(uri, root, staging);
                }
                // Success needs both a game directory inside staging and a complete set in gameDir
                // afterwards.
                if (GameFiles.install(staging, gameDir()) < 0)
                    err = getString(R.string.picker_invalid);
                else if (!GameFiles.isGameDir(gameDir()))
                    err = getString(R.string.picker_invalid);
            } catch (Exception e) {
                // Covers I/O errors, including the size caps enforced by GameFiles.copy, and
                // appends the exception text to the message.
                err = getString(R.string.picker_failed) + "\n" + e.getMessage();
            } finally {
                // Runs on both success and failure, so the cache never keeps a staged copy.
                GameFiles.deleteTree(staging);
            }
            final String fe = err;
            // Views may only be touched on the UI thread.
            runOnUiThread(() -> {
                busy = false;
                if (fe == null) { startGame(); return; }
                msg.setText(fe + "\n\n" + getString(R.string.picker_first));
                bFolder.setEnabled(true);
                bZip.setEnabled(true);
            });
        }, "zeliard-import").start();
    }

    // SAF walk for the picked tree, bounded like GameFiles.locateGameDir:
    // returns the first document holding the first required file, or null.
    private String findGameDoc(Uri tree, String docId, int depth) {
        // Depth-first: all children at this level are read before recursing. A match here beats
        // any subfolder, but a deep match in an earlier subfolder wins over a shallow one in a
        // later subfolder. Only REQUIRED[0] is looked for.
        Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        ArrayList<String> dirs = new ArrayList<>();
        try (Cursor c = getContentResolver().query(kids, KID_COLS, null, null, null)) {
            // query can return null when the provider fails, and that is treated as no match.
            if (c == null) return null;
            while (c.moveToNext()) {
                String name = c.getString(1);
                if (name == null || GameFiles.skipName(name)) continue;
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2)))
                    dirs.add(c.getString(0));
                else if (name.equalsIgnoreCase(GameFiles.REQUIRED[0]))
                    return docId;
            }
        }
        // Depth 0 is the picked folder, so recursion stops at the same depth bound used for zips
        // and staging.
        if (depth >= GameFiles.MAX_DEPTH) return null;
        for (String d : dirs) {
            String r = findGameDoc(tree, d, depth + 1);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Copies only the non-directory documents directly under docId into dest, with upper-cased
     * names and the same per-file and total caps as extractZip.
     */
    private void copyFolder(Uri tree, String docId, File dest) throws Exception {
        ContentResolver cr = getContentResolver();
        Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        long total = 0;
        try (Cursor c = cr.query(kids, KID_COLS, null, null, null)) {
            if (c == null) return;
            while (c.moveToNext()) {
                String name = c.getString(1);
                if (name == null || GameFiles.skipName(name)) continue;
                // Flat one level: only the files directly in the found folder.
                if (name.contains("/")) continue;
                if (DocumentsContract.Document.MIME_TYPE_DIR
                        .equals(c.getString(2))) continue;
                // Built through the tree URI, so the permission granted for the picked tree covers
                // the read.
                Uri doc = DocumentsContract.buildDocumentUriUsingTree(
                        tree, c.getString(0));
                try (InputStream in = cr.openInputStream(doc)) {
                    // total accumulates across files: with 200 MiB already copied, the next file
                    // may take at most 56 MiB.
                    total += GameFiles.copy(in,
                            new File(dest, GameFiles.foldName(name)),
                            Math.min(GameFiles.MAX_FILE,
                                     GameFiles.MAX_TOTAL - total));
                }
            }
        }
    }
}
