package se.welrivia.rgo;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the app's bundled till data (the assets folder {@code data}) into
 * the data dir that the servers read.
 */
final class AssetInstaller {

    private static final String TAG = "rgo.Assets";

    /** A folder of the app's own: list("") also holds the framework's assets. */
    private static final String ROOT = "data";

    private AssetInstaller() {
    }

    /**
     * Files that are already there are kept, since the servers write into the
     * data dir. A failure is only logged; the servers then run on what is there.
     */
    static void install(Context context, File dataDir) {
        try {
            copy(context.getAssets(), ROOT, dataDir);
        } catch (IOException e) {
            Log.e(TAG, "could not install the bundled data into " + dataDir, e);
        }
    }

    private static void copy(AssetManager assets, String path, File dataDir) throws IOException {
        for (String name : assets.list(path)) {
            String child = path + "/" + name;
            // A device lists a folder's own names ("config"), Robolectric
            // nested paths ("config/panel_layout.json"); both end up here.
            if (assets.list(child).length > 0) {
                copy(assets, child, dataDir);
                continue;
            }
            File target = new File(dataDir, child.substring(ROOT.length() + 1));
            if (target.exists()) {
                continue;
            }
            target.getParentFile().mkdirs();
            InputStream in = assets.open(child);
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
            } finally {
                in.close();
                out.close();
            }
            Log.i(TAG, "installed " + target);
        }
    }
}
