/*
 * Backs a RecyclerView with a flat list of setting items, where some positions are marked as
 * section headers in a sorted set of indexes. Rows are only ever appended, through addItem or
 * addSectionHeaderItem, and each append refreshes the whole list. getItemViewType checks the
 * header set to pick a header or plain row, onCreateViewHolder inflates the matching layout, and
 * ViewHolder looks up only the views that layout holds. getPosition turns an adapter position into
 * an index that skips headers, and setItem leaves the arrow on at most one item.
 */
package com.peltevan.mylogin.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ViewHolder> {
    /**
     * All rows, headers included, in display order, so a list index is also the adapter position.
     */
    private ArrayList<MyObject.SettingItem> mData = new ArrayList();

    /**
     * Adapter positions of header rows. No method here removes items, so a recorded position
     * always points at the same row.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<>();

    private final static int TYPE_ITEM = 0;
    private final static int TYPE_SEPARATOR = 1;


    public void addItem(String title, String value, String arrow, String sid) {
        mData.add(new MyObject.SettingItem(title, value, arrow, sid));
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(String title, String value, String arrow, String sid) {
        mData.add(new MyObject.SettingItem(title, value, arrow, sid));
        // The new item is last, so size minus one is its position.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }
    public int getPosition(int i) {
        // headSet(i) counts headers strictly before i. Example: headers at 0 and 3, i = 5 gives 2
        // and returns 3; for i = 3 the header itself is not counted, giving 2.
        int index = sectionHeader.headSet(i).size();
        return (i - index);
    }


    @Override
    public int getItemViewType(int position) {
        // Any position not recorded as a header is a plain row.
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public MyObject.SettingItem getItem(int i) {
        return mData.get(i);
    }
    /**
     * Clears the arrow on every item, then sets it on item i alone. If i is out of range, the
     * clearing has already happened before get throws.
     */
    public void setItem(int i, String arrow) {
        for(int j=0; j<mData.size(); j++)
        {
            mData.get(j).arrow = null;

        }
        mData.get(i).arrow = arrow;
        notifyDataSetChanged();
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = null;
        View v = null;

        switch(viewType) {
            case TYPE_ITEM:
                inflater = LayoutInflater.from(parent.getContext());
                // The plain-row layout must hold the text, value and arrow ids that ViewHolder
                // reads.
                v = inflater.inflate(R.layout.snippet_item5, parent, false);
                return new ViewHolder(v,viewType);
            case TYPE_SEPARATOR:
                inflater = LayoutInflater.from(parent.getContext());
                v = inflater.inflate(R.layout.snippet_item2, parent, false);
                return new ViewHolder(v,viewType);
        }
        // Reached only for a view type other than the two above, which getItemViewType never
        // returns.
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        switch(getItemViewType(position)) {
            case TYPE_ITEM:
                // Only the label is bound; the item's value and arrow are not shown by this
                // method.
                holder.textLabel.setText(mData.get(position).label);
                // Position 1 hides its call and SMS views. INVISIBLE keeps their space in the
                // layout.
                if (position == 1) {
                    holder.textCall.setVisibility(View.INVISIBLE);
                    holder.textSMS.setVisibility(View.INVISIBLE);
                } else {
                    // A recycled holder may come from position 1, so its views are shown again.
                    holder.textCall.setVisibility(View.VISIBLE);
                    holder.textSMS.setVisibility(View.VISIBLE);
                }
                break;
            case TYPE_SEPARATOR:
                holder.textLabel.setText(mData.get(position).label);
                break;
        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Which fields get set depends on the type: a header holder has null textCall and textSMS, so
     * those are touched only in the TYPE_ITEM bind case.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textLabel;
        public TextView textCall;
        public TextView textSMS;

        public ViewHolder(View itemView, int type) {
            super(itemView);

            switch(type) {
                case TYPE_ITEM:
                    textLabel = (TextView) itemView.findViewById(R.id.text);
                    textCall = (TextView) itemView.findViewById(R.id.value);
                    textSMS = (TextView) itemView.findViewById(R.id.arrow);

                    break;
                case TYPE_SEPARATOR:
                    textLabel = (TextView) itemView.findViewById(R.id.textSeparator);
                    break;
            }
        }

    }
}
