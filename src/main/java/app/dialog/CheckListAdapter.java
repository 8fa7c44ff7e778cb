/*
 * Shows each list item as a row with a check box, an icon and text, and keeps the checked state in
 * a boolean array indexed by position. The array is held by reference, so a caller that writes
 * into the array from getChecked changes what later rows show. getView inflates a row once, caches
 * its widgets in a ViewHolder tag, and then always goes through bindView. bindView sets the check
 * box with forwarding suppressed. This means only user changes reach the listener set through
 * setCheckListener.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.AnimIds;
import app.base.ViewIds;

import java.util.List;

public class CheckListAdapter extends ArrayAdapter {

    /**
     * A null checks array is replaced by a new all-false array sized to items. A non-null array is
     * kept as given, not copied, so it must have at least items.size() entries.
     */
    public CheckListAdapter(final Context context, final List items, boolean checks[]) {
        super(context, 0, items);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (checks == null) {
            checks = new boolean[items.size()];
        }
        this.checked = checks;
    }

    public boolean[] getChecked() {
        return checked;
    }

    void setCheckListener(CompoundButton.OnCheckedChangeListener l) {
        checkListener = l;
    }

    /**
     * Default clears any icon left over from a recycled row; subclasses can override to supply one
     * per position.
     */
    protected void bindIcon(final ImageView icon, final int index) {
        icon.setImageDrawable(null);
    }

    protected void bindView(
            final View view,
            final int index) {
        // Suppresses listener callbacks while the check box state is being set
        binding = true;
        try {
            final ViewHolder holder = (ViewHolder)view.getTag();
            holder.checkBox.setChecked(checked[index]);
            bindIcon(holder.icon, index);
            bindText(holder.text, index);
        } finally {
            // Reset in finally so a failing bind cannot leave forwarding switched off for every
            // later user click.
            binding = false;
        }
    }

    /**
     * Row text is the item's toString(), so a null item fails here.
     */
    protected void bindText(final TextView text, final int index) {
        final Object item = getItem(index);
        text.setText(item.toString());
    }

    public View getView(final int index, View view, final ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(
                    AnimIds.CHECK_LIST_ITEM,
                    parent,
                    false);
            final CheckBox checkBox =
                (CheckBox)view.findViewById(ViewIds.CHECK_BOX);
            // A focusable check box inside a list row would take clicks away from the list's item
            // click listener, so row clicks could no longer toggle.
            checkBox.setFocusable(false);
            // One listener instance is shared by all rows. It tells rows apart only through the
            // view passed to it.
            checkBox.setOnCheckedChangeListener(checkChangedListener);
            final ImageView icon = 
                (ImageView)view.findViewById(ViewIds.ICON);
            final TextView text = 
                (TextView)view.findViewById(ViewIds.TEXT);
            view.setTag(new ViewHolder(checkBox, icon, text));
        }
        bindView(view, index);
        return view;
    }

    private final boolean[] checked;

    private boolean binding;

    /**
     * Forwards check changes to checkListener, but only outside bindView, so programmatic sets
     * during binding never reach it.
     */
    private final CompoundButton.OnCheckedChangeListener checkChangedListener = 
            new CompoundButton.OnCheckedChangeListener() {

        public void onCheckedChanged(final CompoundButton b, final boolean checked) {
            if (checkListener != null && !binding) {
                checkListener.onCheckedChanged(b, checked);
            }
        }
    };
    
    private CompoundButton.OnCheckedChangeListener checkListener;

    private final LayoutInflater inflater;

    /**
     * Package-private so the dialog can reach a visible row's check box through the view tag.
     */
    static class ViewHolder {

        ViewHolder(
                final CheckBox checkbox,
                final ImageView icon,
                final TextView text) {
            this.checkBox = checkbox;
            this.icon = icon;
            this.text = text;
        }

        final CheckBox checkBox;
        final ImageView icon;
        final TextView text;
    }
}
