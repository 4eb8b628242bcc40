package com.zendalia.app;

import android.content.Context;

import java.io.File;

/** Where the game's files live. */
final class Paths {

    private Paths() {}

    /**
     * The game's data folder, where the user puts env.txt and the launch marker lives.
     *
     * The external files folder, so the user can reach it; files/ when there is none.
     */
    static File data(Context c) {
        File ext = c.getExternalFilesDir(null);
        return ext != null ? ext : c.getFilesDir();
    }

    /** Deletes f and all it holds; a missing one is no error. */
    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        f.delete();
    }
}
