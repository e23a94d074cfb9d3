/*
 * Extracts zip archives into a folder and packs a folder tree into a zip. unzip walks every entry,
 * creating directories and streaming file contents out. It stops with an IOException at the first
 * entry whose canonical path leaves the output folder. zipDirectory opens the archive and hands it
 * to the recursive zip, which adds each regular file under a name relative to the starting folder.
 */
package r.apktool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtility {
	public final static void unzip(File zipFile, File outputDir) throws IOException {
        ZipFile zf = new ZipFile(zipFile);
        InputStream   is;
        BufferedOutputStream      os;
        Enumeration<? extends ZipEntry>  entries = zf.entries();
		ZipEntry      entry;
		File          file;
		String        basePath = outputDir.getCanonicalPath();
		// The trailing separator keeps a sibling such as /out2 from passing as a path inside /out.
		String        basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

		// The zip file is closed on every path, its entry streams with it
		try {
			while (entries.hasMoreElements()) {
				entry = entries.nextElement();

				// Create the directories (even empty ones) if present
				file = new File(outputDir, entry.getName());
				String filePath = file.getCanonicalPath();
				// Canonical paths resolve .. segments and links, so an entry like ../x fails here.
				// Files extracted before that entry stay on disk.
				if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
					throw new IOException("Entry is outside of the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					if (!file.exists())
						file.mkdirs();
				} else {
					if (!file.getParentFile().exists())
						file.getParentFile().mkdirs();

					is = zf.getInputStream(entry);
					os = new BufferedOutputStream(new FileOutputStream(file));

					try {
						byte[] buf = new byte[8192];
						for (int readBytes; -1 != (readBytes = is.read(buf)); )
							os.write(buf, 0, readBytes);
					} finally {
						is.close();
						os.close();
					}
				}
			}
		} finally {
			zf.close();
		}
	}

	private final static void zip(File directory, File base, ZipOutputStream zo) throws IOException {
        int data;
        FileInputStream  in;
        File[]           files = directory.listFiles();
        byte[]           buffer = new byte[8192];
		for (int i = 0, cnt = files.length; i < cnt; ++i) {
			if (!files[i].isDirectory()) {
				in = new FileInputStream(files[i]);
				try {
					// Entry names drop the base path and its separator, so base/a/b.txt becomes
					// a/b.txt. Folders add no entry of their own, so empty ones are left out.
					zo.putNextEntry(new ZipEntry(files[i].getPath().substring(base.getPath().length() + 1)));
					while (-1 != (data = in.read(buffer)))
						zo.write(buffer, 0, data);
				} finally {
					in.close();
				}
			} else
                zip(files[i], base, zo);
		}
    }

	public final static void zipDirectory(File directory, File zipFile) throws IOException {
		ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(zipFile));
        // ZipOutputStream.DEFLATED is 8, and here it serves as compression level 8 on the 0 to 9
        // scale.
        zo.setLevel(ZipOutputStream.DEFLATED);
		try {
			zip(directory, directory, zo);
		} finally {
			zo.close();
		}
	}
}
