package r.apktool;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unpacker {
    /**
     * Extracts the zip archive "binary" from the assets into the files directory;
     * the test signing keys are only replaced if one is missing or a reset is requested
     */
	public static void unpackBinary(Context ctx) {
        // Any failure, including running out of memory, ends the extraction silently, and files
        // already written stay in place. The streams are closed either way.
        InputStream assets = null;
        ZipInputStream zin = null;
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
            boolean resetSign = pref.getBoolean("reset_sign", false);

            File filesDir = ctx.getFilesDir();
            File testkeyX509 = new File(filesDir, "testkey.x509.pem");
            File testkeyPk8 = new File(filesDir, "testkey.pk8");
            // If either key file is missing, both are extracted again, so the pair always comes
            // from the same archive.
            if (!testkeyX509.exists())
                resetSign = true;
            else if (!testkeyPk8.exists())
                resetSign = true;

            assets = ctx.getAssets().open("binary");

            // Make sure the target-directory exists
            if (!filesDir.isDirectory())
                filesDir.mkdirs();

			// Used to hold the current zip_entry
            ZipEntry zipEntry;
            zin = new ZipInputStream(assets);
            BufferedOutputStream out = null;
            byte[] b = new byte[10240];
            String filepath;
			int n;

			// Entries are written in archive order and overwrite existing files of the same name.
			while ((zipEntry = zin.getNextEntry()) != null) {

                filepath = zipEntry.getName();

                // Keep the existing signing keys unless a reset is required
                if (filepath.equals("testkey.x509.pem") || filepath.equals("testkey.pk8")) {
                    if (!resetSign)
                        continue;
                }

                File file = new File(filesDir, filepath);
				if (zipEntry.isDirectory()) {
					if (!file.isDirectory())
						file.mkdirs();
				} else {
					// Make sure the directory for all files exists
                    if (!file.getParentFile().isDirectory())
                        file.getParentFile().mkdirs();

					// Write the entry through a buffered stream
					out = new BufferedOutputStream(new FileOutputStream(file), b.length);
					try {
						// This read returns -1 at the end of the current entry, not at the end of
						// the whole archive.
						while ((n = zin.read(b)) != -1)
							out.write(b, 0, n);
					} finally {
						out.close();
					}
				}
			}
		} catch (OutOfMemoryError | Exception ignored) {
		} finally {
			try {
				if (zin != null)
					zin.close();
				if (assets != null)
					assets.close();
			} catch (IOException ignored) {}
		}
	}
}
