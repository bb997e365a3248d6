package media;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter over its own copy of the items it is given; the subclass draws each row.
 */
public abstract class ItemAdapter<T> extends BaseAdapter {
    private ArrayList<T> items;

    public ItemAdapter(Context context, ArrayList<T> items) {
        setItems(items);
    }

    public void setItems(ArrayList<T> items) {
        // A copy, so later changes to the caller's list show only after setItems is called again.
        // A null list throws NullPointerException.
        this.items = new ArrayList<T>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across setItems.
        return position;
    }
}
