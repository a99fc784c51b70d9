/*
 * Feeds a list of setting rows, mixing ordinary item rows with section-header rows that use a
 * separate layout. Callers append rows through addItem or addSectionHeaderItem. Header positions
 * are kept in a sorted set, which drives getItemViewType and lets getPosition turn a list position
 * into an index among item rows only. getView reuses row views through a ViewHolder and decorates
 * item rows from their value, sid and arrow strings. setItem leaves the arrow set on one row only.
 */
package com.peltevan.mylogin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

public class SettingsAdapter extends BaseAdapter {
    /**
     * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount()
     * minus 1, so 0 and 1 match the count of 2.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    /**
     * Rows in display order; headers and items share this list, so a list position indexes it
     * directly.
     */
    private ArrayList<MyObject.SettingItem> mData = new ArrayList<>();
    /**
     * Indices into mData of header rows, kept sorted so that headSet can count the headers before
     * a position.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<>();

    private LayoutInflater mInflater;
    /**
     * Selects the item-row layout in getView: 3, 5 and 6 pick their own layouts, and any other
     * value picks the default one.
     */
    private int itemType;

    public SettingsAdapter(Context context, int itemType) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemType = itemType;
    }

    public void addItem(final String label, final String value, final String arrow, final String sid) {
        MyObject.SettingItem item = new MyObject.SettingItem(label, value, arrow, sid);
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final String label, final String value, final String arrow, final String sid) {
        MyObject.SettingItem item = new MyObject.SettingItem(label, value, arrow, sid);
        mData.add(item);
        // The header was just appended, so its index is the new size minus one; for example, the
        // third row added gets index 2.
        sectionHeader.add(mData.size()-1);
        notifyDataSetChanged();
    }

    /**
     * Counts the headers strictly before position (headSet excludes its bound) and subtracts them,
     * giving the row's index among non-header rows. Example: with headers at {0, 4}, position 6
     * gives 6 - 2 = 4. For a header position it returns the index that the next item will have.
     */
    public int getPosition(int position) {
        return position - sectionHeader.headSet(position).size();
    }
    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types mean the list only hands getView a recycled view of the same type, which
        // keeps the ViewHolder cast and its fields valid.
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public MyObject.SettingItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Clears the arrow on every row and then sets it on the given row, so afterwards at most one
     * row has an arrow. It also strips the marker built from code point 0x1F195 plus a space from
     * that row's label.
     */
    public void setItem(int position, String value) {
        for (int i = 0; i < mData.size(); i++) {
            mData.get(i).arrow = null;
        }
        mData.get(position).arrow = value;
        mData.get(position).label = mData.get(position).label.replace(MyObject.getEmijoByUnicode(0x1F195) + " ", "");
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        int rowType = getItemViewType(position);
        // A view is inflated only when none is recycled; the holder is stored in the view's tag so
        // later calls skip findViewById.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            switch (rowType) {
                case TYPE_ITEM:
                    if (itemType == 3)
                        convertView = mInflater.inflate(R.layout.snippet_item3, null);
                    else if (itemType == 5)
                        convertView = mInflater.inflate(R.layout.snippet_item5, null);
                    else if (itemType == 6)
                        convertView = mInflater.inflate(R.layout.snippet_item6, null);
                    else
                        convertView = mInflater.inflate(R.layout.snippet_item1, null);
                    viewHolder.textLabel = (TextView) convertView.findViewById(R.id.text);
                    viewHolder.textValue = (TextView) convertView.findViewById(R.id.value);
                    viewHolder.textArrow = (TextView) convertView.findViewById(R.id.arrow);
                    // The layout's own label colours are kept so that a recycled row that was
                    // turned red can be restored.
                    viewHolder.labelColors = viewHolder.textLabel.getTextColors();
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.snippet_item2, null);
                    // Header rows fill only textLabel; the other holder fields stay null, which is
                    // why the decoration below runs only for TYPE_ITEM.
                    viewHolder.textLabel = (TextView) convertView.findViewById(R.id.textSeparator);
                    break;
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.textLabel.setText(mData.get(position).label);
        if (rowType == TYPE_ITEM) {
            // A missed call's red label is set below; other rows get the layout's colour back.
            viewHolder.textLabel.setTextColor(viewHolder.labelColors);
            // Values that are null, empty or start with "-" are blanked. "outgoing sms" is
            // replaced by the localised text, and any other value is shown as it is.
            if (mData.get(position).value != null && !mData.get(position).value.isEmpty() && !mData.get(position).value.substring(0, 1).equals("-"))
                if (mData.get(position).value.equals("outgoing sms")) {
                    if (mData.get(position).sid != null && mData.get(position).sid.contains(":")) {
                        // sid is read as up to three colon-separated fields; a third field
                        // starting with "mm" adds an extra symbol to the outgoing text.
                        String[] s = mData.get(position).sid.split(":", 3);
                        if (s[2].substring(0, 2).equals("mm"))
                            viewHolder.textValue.setText(MyApplication.getResourses().getString(R.string.outgoing_sms) + " \ud83c\udf03");
                        else
                            viewHolder.textValue.setText(MyApplication.getResourses().getString(R.string.outgoing_sms));
                    } else
                        viewHolder.textValue.setText(MyApplication.getResourses().getString(R.string.outgoing_sms));
                } else
                    viewHolder.textValue.setText(mData.get(position).value);
            else
                viewHolder.textValue.setText("");

            // Incoming calls and SMS override the value text set above. For a call, a first sid
            // field of "zero" turns the label red; for either kind, a second field of "new"
            // prefixes the label with a symbol. Example: an incoming call with sid "zero:new:x"
            // gets a red, prefixed label.
            if (mData.get(position).value != null && (mData.get(position).value.equals("incoming call") || mData.get(position).value.equals("incoming sms")) && mData.get(position).sid != null && mData.get(position).sid.contains(":")) {
                String[] s = mData.get(position).sid.split(":", 3);
                if (mData.get(position).value.equals("incoming call")) {
                    if (s[0].equals("zero")) {
                        viewHolder.textLabel.setTextColor(Color.RED);
                        if (s[1].equals("new"))
                            viewHolder.textLabel.setText("\ud83d\udca5 " + mData.get(position).label);
                    }
                    viewHolder.textValue.setText(MyApplication.getResourses().getString(R.string.incoming_call) + " \u2b05\ufe0f");
                } else if (mData.get(position).value.equals("incoming sms")) {
                    if (s[1].equals("new"))
                        viewHolder.textLabel.setText("\ud83d\udca5 " + mData.get(position).label);
                    // As for outgoing SMS, a third field starting with "mm" adds the extra symbol
                    // after the incoming marker.
                    if (s[2].substring(0, 2).equals("mm"))
                        viewHolder.textValue.setText(MyApplication.getResourses().getString(R.string.incoming_sms) + " \u2b05\ufe0f \ud83c\udf03");
                    else
                        viewHolder.textValue.setText(MyApplication.getResourses().getString(R.string.incoming_sms) + " \u2b05\ufe0f");
                }
            }

            // For the arrow text, "more" and "check" map to fixed symbols. A value starting with
            // "-" is shown without its dash and without a symbol, and any other value gets the
            // "more" symbol appended. Example: "-5" shows "5", while "5" shows "5", a space and
            // the symbol.
            if (mData.get(position).arrow != null) {
                switch (mData.get(position).arrow) {
                    case "more":
                        viewHolder.textArrow.setText(MyObject.getEmijoByUnicode(0x25B6));
                        break;
                    case "check":
                        viewHolder.textArrow.setText(MyObject.getEmijoByUnicode(0x2714));
                        break;
                    default:
                        if (mData.get(position).arrow.substring(0, 1).equals("-"))
                            viewHolder.textArrow.setText(mData.get(position).arrow.substring(1));
                        else
                            viewHolder.textArrow.setText(mData.get(position).arrow + " " + MyObject.getEmijoByUnicode(0x25B6));
                        break;
                }
            } else
                viewHolder.textArrow.setText("");
        }
        return convertView;
    }

    /**
     * Empties the rows and the header indices together so the two stay in step; unlike the add
     * methods, it does not call notifyDataSetChanged.
     */
    public void clearData() {
        mData.clear();
        sectionHeader.clear();
    }

    public static class ViewHolder {
        public TextView textLabel;
        public TextView textValue;
        public TextView textArrow;
        public ColorStateList labelColors;
    }
}
