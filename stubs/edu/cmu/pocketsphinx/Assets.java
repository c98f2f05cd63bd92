// Stand-in for pocketsphinx's asset sync (the decoder isn't here): copies the app's assets under
// sync/ into the external files folder, where the recognizer reads them.
package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Assets
{
    private static final String SYNC_DIR = "sync";

    private final Context context;

    public Assets(Context context)
    {
        this.context = context;
    }

    /** Returns the folder the assets land in. */
    public File syncAssets() throws IOException
    {
        File external = context.getExternalFilesDir(null);
        if (external == null)
            throw new IOException("No external files folder");
        File dir = new File(external, SYNC_DIR);
        copy(context.getAssets(), SYNC_DIR, dir);
        return dir;
    }

    /**
     * Walks AssetManager.list and copies every file on each call, whereas pocketsphinx follows
     * assets.lst and copies only changed items.
     */
    private static void copy(AssetManager assets, String path, File to) throws IOException
    {
        String[] names = assets.list(path);
        if (names == null || names.length == 0) {
            to.getParentFile().mkdirs();
            try (InputStream in = assets.open(path)) {
                Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            for (String name : names)
                copy(assets, path + "/" + name, new File(to, name));
        }
    }
}
