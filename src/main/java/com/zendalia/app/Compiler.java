package com.zendalia.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.system.Os;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Zig C toolchain.
 *
 * Its lib tree ships as assets/zig-lib.zip and is unpacked under files/; the
 * compiler itself runs as libzig.so from the native-lib dir.
 */
final class Compiler {

    private static final String TAG = "PQ2";
    private static final String ASSET = "zig-lib.zip";

    /** The version in the ready marker; bump it and the lib gets unpacked again. */
    static final String VERSION = "0.17.0-1";

    interface Progress {
        /** Called at most about once per MiB read from the asset. */
        void at(long bytes, long total);
    }

    private Compiler() {}

    static File lib(Context c) {
        return new File(c.getFilesDir(), "zig/lib");
    }

    static File binary(Context c) {
        return new File(c.getApplicationInfo().nativeLibraryDir, "libzig.so");
    }

    /** Whether the lib tree for this VERSION has been fully unpacked. */
    static boolean unpacked(Context c) {
        // A missing or unreadable marker, or one from another VERSION, counts as not unpacked.
        try (BufferedReader r = new BufferedReader(new FileReader(new File(lib(c), ".ready")))) {
            return VERSION.equals(r.readLine());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Unpack the bundled lib tree.
     *
     * The ready marker is written last, and the tree is wiped first, so an
     * interrupted unpack cannot be mistaken for a finished one.
     */
    static void unpack(Context c, final Progress p) throws IOException {
        File dst = lib(c);
        Paths.deleteTree(dst);
        if (!dst.mkdirs()) throw new IOException("could not create " + dst);
        // The trailing separator stops a sibling such as "lib2" from passing the prefix check.
        String root = dst.getCanonicalPath() + File.separator;

        // Stays -1 when the asset cannot be opened as a descriptor, and -1 is then passed as the
        // total.
        long size = -1;
        try (AssetFileDescriptor fd = c.getAssets().openFd(ASSET)) {
            size = fd.getLength();
        } catch (IOException e) {
            Log.i(TAG, ASSET + " is compressed in the APK, no progress", e);
        }

        // Counting bytes of the asset, not unzipped output, keeps progress comparable with the
        // asset length.
        Launcher.CountingStream in = new Launcher.CountingStream(
                new BufferedInputStream(c.getAssets().open(ASSET), 64 * 1024));
        byte[] buf = new byte[65536];
        try (ZipInputStream zin = new ZipInputStream(in)) {
            long reported = 0;
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                File out = new File(dst, e.getName());
                // Refuse zip-slip.
                if (!out.getCanonicalPath().startsWith(root)) continue;
                if (e.isDirectory()) { out.mkdirs(); continue; }
                out.getParentFile().mkdirs();
                try (OutputStream o = new FileOutputStream(out)) {
                    for (int n; (n = zin.read(buf)) > 0; ) o.write(buf, 0, n);
                }
                // 1 << 20 is 1,048,576 bytes. The check runs only after a whole entry is written,
                // so a large entry is reported once, at its end.
                if (p != null && in.count - reported > 1 << 20) {
                    reported = in.count;
                    p.at(in.count, size);
                }
            }
        }
        // Written only after every entry is extracted, so unpacked() turns true last.
        try (OutputStream o = new FileOutputStream(new File(dst, ".ready"))) {
            o.write((VERSION + "\n").getBytes("UTF-8"));
        }
    }

    /** Point ZAKURO_CC_* at the zig toolchain; only when both pieces are in place. */
    static void apply(Context c) {
        // Without both the binary and a current lib tree, every variable below is unset.
        boolean on = unpacked(c) && binary(c).isFile();
        String lib = lib(c).getPath();
        // Ends with "/" so the target directories are appended directly.
        String inc = lib + "/libc/include/";
        // The global and local zig caches share one directory under the app cache.
        String cache = new File(c.getCacheDir(), "zig").getPath();
        // -Wl,-z,max-page-size=16384: align the output for 16 KiB pages.
        set("ZAKURO_CC", on ? binary(c).getPath() : null);
        set("ZAKURO_CC_ARGS", on ? "cc -target aarch64-linux-musl -nostdlib"
                + " -isystem " + inc + "aarch64-linux-musl"
                + " -isystem " + inc + "generic-musl"
                + " -isystem " + inc + "any-linux-any"
                + " -Wl,-z,max-page-size=16384" : null);
        set("ZIG_LIB_DIR", on ? lib : null);
        set("ZIG_GLOBAL_CACHE_DIR", on ? cache : null);
        set("ZIG_LOCAL_CACHE_DIR", on ? cache : null);
        Log.i(TAG, on ? "compiler: " + binary(c) : "no compiler: the game runs interpreted");
    }

    private static void set(String name, String value) {
        try {
            // A null value removes the variable from this process's environment; otherwise an
            // existing value is overwritten.
            if (value == null) Os.unsetenv(name);
            else Os.setenv(name, value, true);
        } catch (Exception e) {
            Log.w(TAG, "setenv " + name, e);
        }
    }
}
