/*
 * Lists files so that one can be picked, showing each name with an icon: folders by whether they
 * are readable, and other files by whether the name starts with "aapt". A tap on any row passes
 * its adapter position to a single static listener, which each constructor call replaces.
 */
package r.apktool;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class SelectAdapter extends RecyclerView.Adapter<SelectAdapter.SelectViewHolder> {
    File[] files;

    static ClickListener clickListener;

    public interface ClickListener {
        void onItemClick(int position);
    }

    public static class SelectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView fileName;
        private ImageView fileIcon;

        public SelectViewHolder(View v) {
            super(v);
            fileName = v.findViewById(R.id.ed);
            fileIcon = v.findViewById(R.id.ec);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // May be RecyclerView.NO_POSITION (-1) if the holder has no position at that moment;
            // it is passed on unchanged.
            int p = getAdapterPosition();

            clickListener.onItemClick(p);
        }
    }

    public SelectAdapter(File[] files, ClickListener clickListener) {
        this.files = files;
        this.clickListener = clickListener;
    }

    @Override
    public SelectViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ao, viewGroup, false);
        return new SelectViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SelectViewHolder holder, int position) {
        File file = files[position];
        holder.fileName.setText(file.getName());

        //иконка для папки
        if (file.isDirectory()) {//иконки должны совпадать с версией в MainAdapter
            holder.fileIcon.setImageResource(file.canRead() ? R.drawable.as : R.drawable.at);
        } else {
            // The prefix test is case-sensitive: "aapt2" gets the first icon, while "AAPT" and
            // every other file get the second.
            holder.fileIcon.setImageResource(file.getName().startsWith("aapt") ? R.drawable.b1 : R.drawable.b8);
        }
    }

    @Override
    public int getItemCount() {
        return files.length;
    }

    /**
     * Replaces the array only; rows and the item count change once a notify call follows.
     */
    protected void updateFiles(File[] newFiles) {
        files = newFiles;
    }
}
