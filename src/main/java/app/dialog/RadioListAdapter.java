/*
 * List adapter whose rows show an icon, a label and a radio button. At most one row is checked:
 * the one whose index equals selectedPosition. getView reuses a recycled row or creates one tagged
 * with a ViewHolder, then bindView fills the icon, text and check state. To change the checked
 * row, the caller calls setSelectedPosition and then notifyDataSetChanged.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.base.AnimIds;
import app.base.ViewIds;

import java.util.List;

public class RadioListAdapter extends ArrayAdapter {
    protected final LayoutInflater inflater;
    /**
     * -1, or any value outside the list, leaves every radio unchecked.
     */
    protected int selectedPosition;

    public static class ViewHolder {
        public final ImageView icon;
        public final TextView label;
        public final RadioButton radio;

        ViewHolder(ImageView imageView, TextView textView, RadioButton radioButton) {
            this.icon = imageView;
            this.label = textView;
            this.radio = radioButton;
        }
    }

    public RadioListAdapter(Context context, List list, int selPos) {
        super(context, 0, list);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedPosition = selPos;
    }

    protected View createView(ViewGroup parent) {
        View itemView = inflater.inflate(AnimIds.radio_list_item, parent, false);
        ImageView iconView = (ImageView) itemView.findViewById(ViewIds.item_icon);
        TextView newLabel = (TextView) itemView.findViewById(ViewIds.item_text);
        RadioButton newRadioButton = (RadioButton) itemView.findViewById(ViewIds.item_radio);
        // The radio is neither clickable nor focusable, so touches and focus go to the list row
        // and reach the list's item click listener.
        newRadioButton.setClickable(false);
        newRadioButton.setFocusable(false);
        // Keeping the child views in the tag spares a findViewById on each rebind.
        itemView.setTag(new ViewHolder(iconView, newLabel, newRadioButton));
        return itemView;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int pos) {
        this.selectedPosition = pos;
    }

    protected void bindIcon(ImageView iconView, int i) {
        if (iconView == null) {
            return;
        }
        // Clears any image left on a recycled row; by default no icon is set.
        iconView.setImageDrawable(null);
    }

    protected void bindText(TextView textView, int i) {
        // The label is the item's toString().
        textView.setText(getItem(i).toString());
    }

    protected void bindView(View itemView, int index) {
        boolean checked;
        ViewHolder holder = (ViewHolder) itemView.getTag();
        bindIcon(holder.icon, index);
        bindText(holder.label, index);
        checked = index == getSelectedPosition();
        holder.radio.setChecked(checked);
    }

    public View getView(int position, View itemView, ViewGroup parent) {
        if (itemView == null) {
            itemView = createView(parent);
        }
        bindView(itemView, position);
        return itemView;
    }
}
