/*
 * Keeps a context fixed at construction and a TextView reference that setTextView may replace at
 * any time.
 */
package app.history;

import android.content.Context;
import android.widget.TextView;

public final class TextViewHolder {
    private final Context context;
    private TextView textView;

    public TextViewHolder(Context context) {
        this.context = context;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }
}
