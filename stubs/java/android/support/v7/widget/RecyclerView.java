package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's RecyclerView (Google's Maven only), with the members this
 * app calls: it lays out one view per adapter item in a line, spaced by its item decorations.
 * It recycles nothing, which suits the app's short lists.
 */
public class RecyclerView extends LinearLayout {
    private Adapter adapter;
    private final List<ItemDecoration> decorations = new ArrayList<ItemDecoration>();

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        populate();
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        setOrientation(layoutManager.getOrientation());
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        // Rebinds every item, where the library only requests a new layout.
        populate();
    }

    @SuppressWarnings("unchecked")
    private void populate() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, i);
            Rect offsets = new Rect();
            for (ItemDecoration decoration : decorations) {
                Rect more = new Rect();
                // The library passes a State here, never null.
                decoration.getItemOffsets(more, holder.itemView, this, null);
                offsets.set(offsets.left + more.left, offsets.top + more.top,
                        offsets.right + more.right, offsets.bottom + more.bottom);
            }
            LayoutParams params = new LayoutParams(getOrientation() == VERTICAL ? ViewGroup.LayoutParams.MATCH_PARENT
                    : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(offsets.left, offsets.top, offsets.right, offsets.bottom);
            addView(holder.itemView, params);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this, null);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();
    }

    public abstract static class ViewHolder {
        public final View itemView;

        /**
         * The library's ViewHolder throws on a null itemView; this one does not.
         */
        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /** The layout state; this stand-in keeps none. */
    public static class State {
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }

        public void onDraw(Canvas canvas, RecyclerView parent, State state) {
        }
    }
}
