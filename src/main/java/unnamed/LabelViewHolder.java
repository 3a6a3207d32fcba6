/*
 * Holds one list item's text view and check view. Both are looked up by id once, at construction,
 * so binding code can reuse them without searching again.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import app.beam.share.R;

public final class LabelViewHolder extends ItemHolder {

    public final TextView text;

    public final View check;

    public LabelViewHolder(View itemView) {
        super(itemView);

        TextView coreText = (TextView) itemView.findViewById(R.id.exo_text);

        this.text = coreText;
        View coreCheck = itemView.findViewById(R.id.exo_check);
        this.check = coreCheck;
    }
}
