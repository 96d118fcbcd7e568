/*
 * Finds, unpacks and installs the three required data files using plain java.io, with no Android
 * dependency. extractZip and copy write into a staging directory under size caps. locateGameDir
 * then searches that staging tree breadth-first for a directory where isGameDir holds, and install
 * moves that directory's files into the game directory. Installed names are upper-cased by
 * foldName, while every lookup still matches case-insensitively.
 */
package com.aldetor.zeliard.port;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Android-free file plumbing for installing the original Zeliard game
 * data: case-insensitive locate/copy/extract/replace.
 * The UI and SAF code in {@link PickerActivity} is glue around this.
 */
public final class GameFiles {
    /** The full set of original-game data files the picker requires. */
    public static final String[] REQUIRED = {"ZELRES1.SAR", "ZELRES2.SAR", "ZELRES3.SAR"};
    /**
     * 64 << 20 is 64 MiB per file; MAX_TOTAL is 256 MiB across one zip extraction or one folder
     * copy.
     */
    public static final long MAX_FILE = 64L << 20;
    public static final long MAX_TOTAL = 256L << 20;
    /**
     * The root counts as depth 0, so directories down to three levels below it are examined.
     */
    public static final int MAX_DEPTH = 3;

    private GameFiles() {}

    /** Canonical on-disk name: upper case, so lookups never depend on the
     *  case the files arrived with. */
    public static String foldName(String name) {
        // Locale.ROOT keeps the mapping independent of the device language, so a Turkish locale,
        // for example, cannot turn i into a dotted capital I.
        return name.toUpperCase(Locale.ROOT);
    }

    public static boolean isGameDir(File dir) {
        // Every required name must exist as a regular file; a missing or unreadable dir yields
        // false.
        for (String r : REQUIRED) if (findCI(dir, r) == null) return false;
        return true;
    }

    public static File findCI(File dir, String name) {
        File[] fs = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read.
        if (fs == null) return null;
        for (File f : fs)
            if (f.isFile() && f.getName().equalsIgnoreCase(name)) return f;
        return null;
    }

    // Junk that can sit beside the data and must never be installed or counted.
    public static boolean skipName(String base) {
        // Applied to single path components: empty names, dot-prefixed hidden entries and the
        // __MACOSX folder that macOS archivers add.
        return base.isEmpty() || base.startsWith(".") || base.equals("__MACOSX");
    }

    /** BFS, at most MAX_DEPTH levels below root, for the first directory
     *  holding the required files. */
    public static File locateGameDir(File root) {
        ArrayDeque<File> q = new ArrayDeque<>();
        // Kept in lockstep with q, so each pair of polls yields a directory and its depth.
        ArrayDeque<Integer> depth = new ArrayDeque<>();
        q.add(root); depth.add(0);
        while (!q.isEmpty()) {
            File d = q.poll();
            int n = depth.poll();
            // This test runs before the depth test, so directories at depth MAX_DEPTH are still
            // examined, just not descended into.
            if (isGameDir(d)) return d;
            if (n >= MAX_DEPTH) continue;
            File[] fs = d.listFiles();
            if (fs == null) continue;
            // File ordering compares pathnames, so siblings are visited in name order and the
            // first match is the same on every run.
            Arrays.sort(fs); // deterministic
            for (File f : fs)
                if (f.isDirectory() && !skipName(f.getName())) {
                    q.add(f); depth.add(n + 1);
                }
        }
        return null;
    }

    /** Stream `in` to `out`, refusing to write more than `limit` bytes.
     *  Shared by zip extraction and SAF copies. */
    public static long copy(InputStream in, File out, long limit) throws IOException {
        long n = 0;
        byte[] buf = new byte[64 << 10];
        try (OutputStream os = new FileOutputStream(out)) {
            int r;
            while ((r = in.read(buf)) > 0) {
                n += r;
                // The count is checked before writing, so out never holds more than limit bytes. A
                // limit of 0 rejects any non-empty stream, and an empty input still creates an
                // empty file.
                if (n > limit) throw new IOException("file too large: " + out.getName());
                os.write(buf, 0, r);
            }
        }
        return n;
    }

    /** Extract a zip into dest. Entries under junk names are dropped, as are
     *  entries more than MAX_DEPTH directories deep; ".." is rejected so a zip
     *  cannot plant files outside dest. Names are forced to canonical case so
     *  requirement checks can't disagree with the filesystem. */
    public static long extractZip(InputStream raw, File dest) throws IOException {
        long total = 0;
        // Canonical root, so the prefix check below compares two canonical paths.
        File root = dest.getCanonicalFile();
        try (ZipInputStream zin = new ZipInputStream(raw)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                // Backslashes count as separators too, so Windows-style entry names split the same
                // way.
                String[] parts = e.getName().replace('\\', '/').split("/");
                File target = root;
                boolean skip = false;
                int kept = 0;
                for (String p : parts) {
                    if (p.isEmpty() || p.equals(".")) continue;
                    if (p.equals("..")) throw new IOException(
                            "unsafe zip entry: " + e.getName());
                    // A junk component anywhere drops the whole entry, e.g. __MACOSX/ZELRES1.SAR.
                    if (skipName(p)) { skip = true; break; }
                    target = new File(target, foldName(p));
                    kept++;
                }
                // kept counts the directories plus the file name, so at most MAX_DEPTH + 1 = 4
                // components pass: A/B/C/X.SAR is kept, A/B/C/D/X.SAR is dropped. kept == 0 covers
                // names made only of slashes and dots.
                if (skip || kept == 0 || kept > MAX_DEPTH + 1) continue;
                // Belt and braces: a surviving escape must not extract outside.
                if (!target.getCanonicalPath().startsWith(root.getPath() + File.separator))
                    throw new IOException("unsafe zip entry: " + e.getName());
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs())
                    throw new IOException("mkdir " + parent);
                // Each entry's limit shrinks by what is already written: after 220 MiB, the next
                // file may take at most 36 MiB. zin yields only the current entry's bytes, so copy
                // stops at the entry's end.
                total += copy(zin, target,
                        Math.min(MAX_FILE, MAX_TOTAL - total));
            }
        }
        return total;
    }

    /** Install a staged source tree into gameDir: files replace existing ones
     *  of the same name (case-insensitive), but a *.USR file never overwrites
     *  one that exists. Returns the number of files moved in, or -1 if no game
     *  directory was found in staging. Throws IOException on failed files. */
    public static int install(File staging, File gameDir) throws IOException {
        // Staging may hold the files in a nested folder, such as a zip with a top-level directory.
        File src = locateGameDir(staging);
        if (src == null) return -1;
        if (!gameDir.isDirectory() && !gameDir.mkdirs())
            throw new IOException("mkdir " + gameDir);
        int n = 0;
        File[] fs = src.listFiles();
        if (fs != null) for (File f : fs) {
            if (!f.isFile() || skipName(f.getName())) continue;
            String folded = foldName(f.getName());
            // Re-listed for each file, so names moved in earlier in this loop are seen.
            File[] old = gameDir.listFiles();
            if (folded.endsWith(".USR") && old != null) {
                boolean have = false;
                for (File o : old) if (o.isFile() && o.getName().equalsIgnoreCase(folded)) have = true;
                // An existing .USR file is kept; the staged one is left in staging and not
                // counted.
                if (have) continue;
            }
            // Every case variant of the name is removed first, so after the move only the
            // upper-case copy remains.
            if (old != null) for (File o : old)
                if (o.isFile() && o.getName().equalsIgnoreCase(folded) && !o.delete())
                    throw new IOException("cannot replace " + o);
            File to = new File(gameDir, folded);
            // On failure, the fallback copies the bytes and then removes the source.
            if (!f.renameTo(to)) {   // rename can fail across filesystems
                try (InputStream in = new FileInputStream(f)) {
                    copy(in, to, MAX_FILE);
                }
                f.delete();
            }
            n++;
        }
        return n;
    }

    /**
     * Post-order, because File.delete fails on a non-empty directory. Failures are not reported,
     * and anything that cannot be deleted stays.
     */
    public static void deleteTree(File f) {
        File[] c = f.listFiles();
        if (c != null) for (File x : c) deleteTree(x);
        f.delete();
    }
}
