/*
 * Shows one string in a row by setting it on the first child TextView of the root ViewGroup each
 * time the row is configured.
 */
package au.dranetia.adapter.item.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Holder para un string.
 */
public class EMStringHolder extends EMBaseHolder<String> {

    public TextView text;

    public EMStringHolder(View objectView) {
        super(objectView);
        this.text = (TextView) ((ViewGroup) objectView).getChildAt(0);
    }

    @Override
    protected void LoadInfo() {
        text.setText(_holderInfo);
    }

    @Override
    protected void ConfigureItemView() {
    }
}
