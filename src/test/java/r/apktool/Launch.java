/*
 * Runs MainActivity over a real folder given as the launch.dir system property, prints each listed
 * file with its size and modification time, then waits for the list rows to fill in and saves a
 * PNG of the screen under target. If launch.dir is not set, System.getProperty returns null and
 * building the File throws before anything starts.
 */
package r.apktool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.belrinex.Rmdir;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: MainActivity on the Robolectric host over the folder -Dlaunch.dir names; prints the
 * rows and saves target/screen.png.
 */
public class Launch extends AppBase {
    @Test
    public void launch() throws Exception {
        // The activity lists the external storage directory, so pointing it at launch.dir makes
        // the app show that folder.
        ShadowEnvironment.setExternalStorageDirectory(new File(System.getProperty("launch.dir")).getAbsoluteFile().toPath());
        start();
        // Sizes here come straight from Rmdir, not from the rows, so they print even before the
        // rows show theirs.
        for (File file : activity.files)
            System.out.println(file.getName() + "\t" + Rmdir.getSizeText(file).trim() + "\t"
                    + DateFormat.format("dd.MM.yyyy  HH:mm:ss", file.lastModified()));

        // the rows on screen get their sizes from background tasks
        await(() -> {
            // Only the rows the list has laid out are checked; rows off screen have no child view
            // to wait for.
            for (int i = 0; i < list().getChildCount(); i++)
                if (((TextView) list().getChildAt(i).findViewById(R.id.eb)).length() == 0)
                    return false;
            return true;
        });
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid out size, so the image covers the whole window
        // including its bars.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
