/*
 * Checks the zip extraction, size-capped copy, install and game-folder search of GameFiles against
 * temporary folders. The helpers build zips in memory, write text files along with any missing
 * parent folders, and list a folder's names sorted, so each assertion compares a fixed order.
 * GameFiles.REQUIRED supplies the file set the install and search tests expect.
 */
package com.aldetor.zeliard.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GameFilesTest {
    /**
     * JUnit gives each test fresh folders under this rule and deletes them after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A zip whose entries hold their own names. */
    static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (String name : names) {
                z.putNextEntry(new ZipEntry(name));
                z.write(name.getBytes());
            }
        }
        return bytes.toByteArray();
    }

    static void write(File f, String text) throws IOException {
        // mkdirs lets callers write nested paths such as g/ZELRES1.SAR in one call.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    static List<String> names(File dir) {
        // list returns null for a missing folder, so the sort then throws and the test fails with
        // an exception rather than an assertion.
        String[] names = dir.list();
        Arrays.sort(names);
        return List.of(names);
    }

    @Test public void extractZipFoldsNamesAndDropsDeepEntries() throws IOException {
        File dest = tmp.newFolder();
        // The first entry sits three folders deep and the second four. Only X.SAR may appear,
        // upper-cased, and no D folder may be created either, because names would list it.
        GameFiles.extractZip(new ByteArrayInputStream(zip("a/b/c/x.sar", "a/b/c/d/y.sar")), dest);
        assertEquals(List.of("X.SAR"), names(new File(dest, "A/B/C")));
    }

    @Test public void copyStopsAtItsLimit() throws IOException {
        File out = tmp.newFile();
        try {
            // Ten bytes against a limit of four must throw, and no more than four bytes may reach
            // the file.
            GameFiles.copy(new ByteArrayInputStream(new byte[10]), out, 4);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("file too large"));
        }
        assertTrue(out.length() <= 4);
    }

    @Test public void installKeepsSavesAndReplacesOtherCases() throws IOException {
        File staging = tmp.newFolder(), game = tmp.newFolder();
        // An empty staging folder must give -1.
        assertEquals(-1, GameFiles.install(staging, game));
        for (String name : GameFiles.REQUIRED) write(new File(staging, "g/" + name), "new");
        write(new File(staging, "g/save.usr"), "new");
        write(new File(game, "SAVE.USR"), "old");
        write(new File(game, "zelres1.sar"), "old");
        // Three is expected: the required files are copied, the game's existing SAVE.USR keeps its
        // old text, and the lower-case zelres1.sar is replaced by ZELRES1.SAR, so four names
        // remain.
        assertEquals(3, GameFiles.install(staging, game));
        assertEquals(List.of("SAVE.USR", "ZELRES1.SAR", "ZELRES2.SAR", "ZELRES3.SAR"), names(game));
        assertEquals("old", Files.readString(new File(game, "SAVE.USR").toPath()));
        assertEquals("new", Files.readString(new File(game, "ZELRES1.SAR").toPath()));
        assertTrue(new File(staging, "g/save.usr").isFile());
    }

    @Test public void locateGameDirLooksThreeFoldersDown() throws IOException {
        File root = tmp.newFolder(), deeper = tmp.newFolder();
        for (String name : GameFiles.REQUIRED) {
            write(new File(root, "a/b/c/" + name), name);
            write(new File(deeper, "a/b/c/d/" + name), name);
        }
        // Files three folders below root are found at a/b/c, and the same files four folders down
        // give null.
        assertEquals(new File(root, "a/b/c"), GameFiles.locateGameDir(root));
        assertNull(GameFiles.locateGameDir(deeper));
    }
}
