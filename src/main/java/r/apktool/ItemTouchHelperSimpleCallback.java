/*
 * Turns swipes on list items into rename or delete callbacks and draws their feedback, with
 * dragging to reorder disabled. A left swipe reports the item's adapter position to onSwipeDelete,
 * and any other swipe direction goes to onSwipeRename. While an item is swiped, onChildDraw paints
 * a colored strip that grows with the swipe distance from the edge it leaves, plus an icon inset
 * from that edge. The item's background is switched to the theme's window background when a swipe
 * starts and reset to R.drawable.b9 in clearView.
 */
package r.apktool;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

public class ItemTouchHelperSimpleCallback extends ItemTouchHelper.SimpleCallback {
    private Drawable editIcon;
    /**
     * Resource id of the theme's windowBackground, or 0 when the theme does not give it as a
     * resource.
     */
    private int itemBackground;
    private int editIntrinsicWidth;
    private int editIntrinsicHeight;
    private Drawable editBackground;
    private Drawable deleteIcon;
    private int deleteIntrinsicWidth;
    private int deleteIntrinsicHeight;
    private Drawable deleteBackground;

    Context context;

    private SwipeListener swipeListener;

    public ItemTouchHelperSimpleCallback(int dragDirs, int swipeDirs, Context context, SwipeListener swipeListener) {
        super(dragDirs, swipeDirs);
        this.context = context;
        this.swipeListener = swipeListener;

        // The theme attribute is read once here, and the typed array is recycled right after.
        TypedArray styledAttributes = this.context.getTheme().obtainStyledAttributes(
                new int[]{ android.R.attr.windowBackground });
        itemBackground = styledAttributes.getResourceId(0, 0);
        styledAttributes.recycle();

        editIcon = AppCompatResources.getDrawable(this.context, R.drawable.b3);
        deleteIcon = AppCompatResources.getDrawable(this.context, R.drawable.an);
        
        // Icon sizes are cached so drawing each swipe frame needs no lookups.
        editIntrinsicWidth = editIcon.getIntrinsicWidth();
        editIntrinsicHeight = editIcon.getIntrinsicHeight();
        editBackground = new ColorDrawable(this.context.getResources().getColor(R.color.bf));
        deleteIntrinsicWidth = deleteIcon.getIntrinsicWidth();
        deleteIntrinsicHeight = deleteIcon.getIntrinsicHeight();
        deleteBackground = new ColorDrawable(this.context.getResources().getColor(R.color.bg));
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false means a drag never moves an item in the adapter.
        return false;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        viewHolder.itemView.setBackgroundResource(R.drawable.b9);

        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            viewHolder.itemView.setBackgroundResource(itemBackground);
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition can be RecyclerView.NO_POSITION, and that value is passed on
        // unchanged.
        int position = viewHolder.getAdapterPosition();
        // Only LEFT deletes; RIGHT or any other swipe direction renames.
        if (direction == ItemTouchHelper.LEFT) {
            swipeListener.onSwipeDelete(position);
        } else {
            swipeListener.onSwipeRename(position);
        }
    }

    public interface SwipeListener {
        void onSwipeRename(int position);

        void onSwipeDelete(int position);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            int itemHeight = itemView.getBottom() - itemView.getTop();

            // Swipe right: edit
            if (dX > 0) {
                // The strip runs from the left edge to left plus dX, so a 120 px swipe shows a 120
                // px wide strip.
                editBackground.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX),
                        itemView.getBottom());
                editBackground.draw(c);

                // With item height 96 and icon height 48 the icon sits 24 px below the top, and
                // the same 24 px is reused as the inset from the left edge.
                int editIconTop = itemView.getTop() + (itemHeight - editIntrinsicHeight) / 2;
                int marginTop = (itemHeight - editIntrinsicHeight) / 2;
                editIcon.setBounds(itemView.getLeft() + marginTop, editIconTop, itemView.getLeft() + marginTop + editIntrinsicWidth,
                        editIconTop + editIntrinsicHeight);
                editIcon.draw(c);

                // Swipe left: delete
            } else if (dX < 0) {
                // dX is negative here, so the strip spans from right plus dX back to the right
                // edge.
                deleteBackground.setBounds(itemView.getRight() + ((int) dX), itemView.getTop(),
                        itemView.getRight(), itemView.getBottom());
                deleteBackground.draw(c);

                int deleteIconTop = itemView.getTop() + (itemHeight - deleteIntrinsicHeight) / 2;
                int marginTop = (itemHeight - deleteIntrinsicHeight) / 2;
                // The icon's right edge sits marginTop pixels in from the item's right edge,
                // mirroring the edit icon.
                deleteIcon.setBounds(itemView.getRight() - deleteIntrinsicWidth - marginTop, deleteIconTop,
                        itemView.getRight() - marginTop, deleteIconTop + deleteIntrinsicHeight);
                deleteIcon.draw(c);
            }
        }
    }
}
