/*
 * Binds an array of files to the rows of a RecyclerView list, showing each file's name,
 * modification time, a type icon and a size that is computed off the main thread. Each bind tags
 * the row with the file's absolute path. The background tasks that compute the size or decode an
 * image or APK icon compare that tag before writing, so a row recycled for another file keeps its
 * new content. Taps on the row, its icon and its menu button all go to one shared listener.
 * Selection is kept per position and chooses between the icon view and a back view.
 */
package r.apktool;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrinex.Rmdir;

import java.io.File;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.MainViewHolder> {
    private File[] files;
    private Context context;
    /**
     * Static so that the static holder class can reach it; each constructor call replaces it, so
     * every holder reports to the listener of the adapter built last.
     */
    static ClickListener clickListener;

    /**
     * Read only when a folder row is bound: while it is true, that row's menu button is made
     * unclickable, so a change reaches a row only when the row is bound again.
     */
    boolean selected=false; //флаг выбран ли хотя бы один файл

    /**
     * Positions that are currently selected; a key exists only while its row is selected, because
     * toggling deletes the key rather than storing false. Keys are positions, not files, so after
     * updateFiles they refer to whatever file now sits at that index.
     */
    SparseBooleanArray selectedItems;

    public interface ClickListener {
        void onItemClick(int position);
        void onItemLongClick(int position);
        void onIconClick(int position);
        void onMenuClick(int position, View p);
    }

    public static class MainViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView fileIcon;
        private ImageView fileBack;
        private ImageButton fileDots;
        private TextView fileName;
        private TextView fileDate;
        private TextView fileSize;

        public MainViewHolder(View v) {
            super(v);
            fileIcon = v.findViewById(R.id.e8);
            fileBack = v.findViewById(R.id.e7);
            fileDots = v.findViewById(R.id.e9);
            fileName = v.findViewById(R.id.e_);
            fileDate = v.findViewById(R.id.ea);
            fileSize = v.findViewById(R.id.eb);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);

            fileIcon.setOnClickListener(this);
            fileDots.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // May be RecyclerView.NO_POSITION (-1) when the holder is not bound to a position at
            // that moment; the value is passed to the listener unchanged.
            int p = getAdapterPosition();

            // The row view's own id matches neither case, so a tap anywhere outside the icon and
            // the menu button falls to the default branch.
            switch(v.getId()) {
                case R.id.e8:   //иконка файла
                    clickListener.onIconClick(p);
                    break;
                case R.id.e9:   //кнопка меню
                    clickListener.onMenuClick(p, v);
                    break;
                default:
                    clickListener.onItemClick(p);   //щелчок на файле
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int p = getAdapterPosition();

            clickListener.onItemLongClick(p);
            // Returning true consumes the long press, so no ordinary click is delivered after it.
            return true;
        }
    }

    public MainAdapter(File[] files, ClickListener clickListener, Context context) {
        this.files = files;
        this.clickListener = clickListener;
        this.context = context;

        selectedItems = new SparseBooleanArray();
    }

    @Override
    public MainViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.an, viewGroup, false);
        return new MainViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MainViewHolder holder, int position) {

        File file = files[position];
        String fileLC = file.getName().toLowerCase();   //имя файла в нижнем регистре

        // Selection visibility is set on every bind, so a reused holder never keeps the state of
        // the row it showed before.
        applyIcon(holder, position);
        // The row's file path, by which a late task result tells whether the holder still shows it
        holder.itemView.setTag(file.getAbsolutePath());

        //установка пиктограмм, размера и даты
        holder.fileSize.setText("");

        // The size was cleared just above so that a recycled row shows no stale value; the task
        // fills it in only if the row's tag still equals this path when it finishes. The
        // one-element array is only handed back to onPostExecute, which ignores it.
        new SizeThread(file, holder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[1]);

        holder.fileName.setText(file.getName());
        holder.fileDate.setText(DateFormat.format("dd.MM.yyyy  HH:mm:ss", file.lastModified()));

        if (file.isDirectory()) {   //установка пиктограмм для папок
            // Readable and unreadable folders get different icons.
            holder.fileIcon.setImageResource(file.canRead() ? R.drawable.as : R.drawable.at);

            holder.fileDots.setClickable(!selected);
            holder.fileDots.setVisibility(View.VISIBLE);
        }
        else {
            // The name was lowercased, so "PHOTO.JPG" also matches. The default drawable stays
            // until IconThread posts a decoded thumbnail for this same path.
            if(fileLC.endsWith(".png")||fileLC.endsWith(".jpg")||fileLC.endsWith(".gif")) {    //установка превью для графических файлов
                Drawable d = AppCompatResources.getDrawable(context, R.drawable.ax);   //изображение по умолчанию для формы
                holder.fileIcon.setImageDrawable(d);

                new IconThread(context, file.getAbsolutePath(), holder)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[1]);
            }
            else if(fileLC.endsWith(".apk")) { //установка иконки для apk
                Drawable d = AppCompatResources.getDrawable(context, R.drawable.ae);   //стандартная иконка apk для формы
                holder.fileIcon.setImageDrawable(d);

                new IconThread(context, file.getAbsolutePath(), holder)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[1]);
            } else {    //все остальные файлы
                holder.fileIcon.setImageResource(itemIcon(fileLC));
            }

            // Only folders show the menu button; the GONE here undoes the VISIBLE left by an
            // earlier folder bind on a reused holder.
            holder.fileDots.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return files.length;
    }

    /**
     * Tests suffixes in order and returns the first match; callers pass an already lowercased
     * name. "lib.tar.gz" hits the archive branch through ".tar.gz" and "classes.odex" the dex
     * branch, while anything unmatched, including a name with no dot, gets the generic icon.
     */
    private static int itemIcon (String n) {
        if(n.endsWith(".yml")) {    //yml
            return R.drawable.b7;
        } else if(n.endsWith(".dex")||n.endsWith(".odex")) {    //dex
            return R.drawable.ag;
        } else if(n.endsWith(".so")) {  //so
            return R.drawable.b1;
        } else if(n.endsWith(".xml")||n.endsWith(".html")||n.endsWith(".txt")) {   //текстовые документы
            return R.drawable.ar;
        } else if(n.endsWith(".jar")||n.endsWith(".tar.gz")||n.endsWith(".zip")||n.endsWith(".tar")||n.endsWith(".tar.xz")) {   //архивы
            return R.drawable.b8;
        } else if(n.endsWith(".xapk")||n.endsWith(".apks")||n.endsWith(".apkm")) {   //apk packages
            return R.drawable.ba;
        } else return R.drawable.ap; //остальные файлы
    }

    /**
     * A selected row is activated and shows fileBack in place of fileIcon; an unselected row
     * reverses all three settings.
     */
    private void applyIcon (MainViewHolder holder, int position) {
        //установка форм для отображения файлов
        if (selectedItems.get(position, false)) {
            holder.itemView.setActivated(true);
            holder.fileIcon.setVisibility(View.GONE);
            holder.fileBack.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.setActivated(false);
            holder.fileIcon.setVisibility(View.VISIBLE);
            holder.fileBack.setVisibility(View.GONE);
        }
    }

    public void select (boolean flag) { //состояние, при котором хотя бы 1 файл выбран
        // Only stores the flag; rows that are already bound keep their menu-button state until
        // they are bound again.
        selected = flag;
    }

    //изменение иконки файла
    public void toggleSelection(int position) {
        if(selectedItems.get(position, false)){
            selectedItems.delete(position);
        }else{
            selectedItems.put(position, true);
        }
        // Rebinds just this row, so applyIcon runs again and swaps the icon and the back view.
        notifyItemChanged(position);    //напишем адаптеру, что что-то произошло
    }

    public void updateFiles(File[] newFiles) {
        // Only swaps the array: the list redraws, and getItemCount reports the new length, only
        // after a notify call follows.
        files = newFiles;
    }

    class SizeThread extends AsyncTask<File, Void, File[]> {
        private final File file;
        private String size;
        private final MainViewHolder holder;

        SizeThread(File file, MainViewHolder holder) {
            this.file = file;
            this.size = "";
            this.holder = holder;
        }

        @Override
        protected File[] doInBackground(File[] f) {
            // Runs on a pool thread; the text is kept in a field for onPostExecute, which runs on
            // the main thread.
            size = Rmdir.getSizeText(file);
            return f;
        }

        @Override
        protected void onPostExecute(File[] f) {
            // A null result leaves the size blank, and a holder that was rebound to another path
            // in the meantime is left untouched.
            if (size != null && file.getAbsolutePath().equals(holder.itemView.getTag())) {
                holder.fileSize.setText(size);
            }
        }
    }

    /**
     * Chooses by path suffix between reading an APK's icon and decoding an image. The icon field
     * is written in the background and read in onPostExecute; it stays null on any failure, so the
     * placeholder set at bind time remains.
     */
    static class IconThread extends AsyncTask<File, Void, File[]> {
        private final Context context;
        private final String path;
        private final MainViewHolder holder;
        private Drawable icon;

        IconThread(Context context, String path, MainViewHolder holder) {
            this.context = context;
            this.path = path;
            this.holder = holder;

            this.icon = null;
        }

        public static Bitmap ensureGLCompatibleBitmap(Bitmap bitmap) {
            // Only a bitmap whose config is unknown (null) is converted: it is copied to an
            // immutable ARGB_8888 bitmap and the source is recycled. Any other bitmap, or null, is
            // returned as it is; a failed copy returns null and leaves no icon.
            if (bitmap != null && bitmap.getConfig() == null) {
                Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                bitmap.recycle();
                return newBitmap;
            }

            return bitmap;
        }

        @Override
        protected File[] doInBackground(File[] f) {
            // Anything not ending in ".apk", in any case, is decoded as an image.
            if(path.toLowerCase().endsWith(".apk")) {
                getFileIcon(context, path, holder);
            } else {
                getThumbnail(path, holder);
            }

            return f;
        }

        public void getFileIcon(Context context, String path, MainViewHolder holder) {
            try {
                PackageManager pm = context.getPackageManager();
                // Null when the archive cannot be parsed as a package; icon then stays null.
                PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                if (info == null)
                    return;

                //point the archive's ApplicationInfo at the file so its icon can be loaded
                ApplicationInfo ai = info.applicationInfo;
                ai.sourceDir = path;
                ai.publicSourceDir = path;

                // Any failure, including an Error, is swallowed by catching Throwable and leaves
                // icon null.
                icon = ai.loadIcon(pm);
            } catch (Throwable e) {
                //ignore
            }
        }

        public void getThumbnail(String path, MainViewHolder holder) {
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.outWidth = 256;
                opt.outHeight = 256;
                // Halves each dimension during the decode: a 2000x1500 image decodes as 1000x750,
                // a quarter of the pixels.
                opt.inSampleSize = 2;
                opt.inPurgeable = true;

                // decodeFile returns null for a file it cannot decode, and the null check below
                // then leaves icon unset.
                Bitmap bitmap = ensureGLCompatibleBitmap(BitmapFactory.decodeFile(path, opt));
                if (bitmap != null)
                    icon = new BitmapDrawable(bitmap);

            } catch (Throwable e) {
                //ignore
            }
        }

        /**
         * Runs on the main thread after doInBackground; a holder rebound to another file meanwhile
         * is left alone.
         */
        protected void onPostExecute(File[] f) {
            if (icon != null && path.equals(holder.itemView.getTag())) {
                holder.fileIcon.setImageDrawable(icon);
            }
        }
    }
}
