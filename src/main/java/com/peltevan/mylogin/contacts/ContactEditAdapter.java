/*
 * Backs the edit-contact RecyclerView with three row kinds: section headers, a name row and
 * editable number rows. Rows are appended through addItem or addSectionHeaderItem, with header
 * positions kept in a sorted set. getItemViewType gives position 1 the name type before it checks
 * that set. onCreateViewHolder and ViewHolder then inflate and look up the views for the chosen
 * type, and onBindViewHolder writes each item's label into them. ContacteditFragment reads the
 * typed numbers back from the EditText views of TYPE_ITEM rows, so that constant is
 * package-visible.
 */
package com.peltevan.mylogin.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltevan.mylogin.MyObject;
import com.peltevan.mylogin.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class ContactEditAdapter extends RecyclerView.Adapter<ContactEditAdapter.ViewHolder> {
    /**
     * Rows in display order, headers included; a list index equals the adapter position.
     */
    private ArrayList<MyObject.SettingItem> mData = new ArrayList();

    /**
     * Positions of header rows, added as each header is appended and never removed here.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<>();

    /**
     * Package-visible so the edit fragment can keep only number rows when it collects edits.
     */
    final static int TYPE_ITEM = 0;
    private final static int TYPE_SEPARATOR = 1;
    private final static int TYPE_NAME = 2;


    public void addItem(String title, String value, String arrow, String sid) {
        mData.add(new MyObject.SettingItem(title, value, arrow, sid));
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(String title, String value, String arrow, String sid) {
        mData.add(new MyObject.SettingItem(title, value, arrow, sid));
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }
    public int getPosition(int i) {
        // Counts headers before i and subtracts them. Example: headers at 0 and 2, i = 4 gives 4 -
        // 2 = 2. The name row at position 1 is not a header, so it is counted as a row.
        int index = sectionHeader.headSet(i).size();
        return (i - index);
    }


    @Override
    public int getItemViewType(int position) {
        // Checked before the header set, so position 1 is a name row even if it was added as a
        // header. The edit fragment adds a header at 0 and the name at 1 to match this.
        if(position==1)
        {
            return TYPE_NAME;

        }
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public MyObject.SettingItem getItem(int i) {
        return mData.get(i);
    }
    public void setItem(int i, String arrow) {
        // Only item i keeps an arrow afterwards; a bad i still clears every arrow before get
        // throws.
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
                // Number rows use a layout whose text view is an EditText.
                v = inflater.inflate(R.layout.snippet_item4, parent, false);
                return new ViewHolder(v,viewType);
            case TYPE_SEPARATOR:
                inflater = LayoutInflater.from(parent.getContext());
                v = inflater.inflate(R.layout.snippet_item2, parent, false);
                return new ViewHolder(v,viewType);
            case TYPE_NAME:
                inflater = LayoutInflater.from(parent.getContext());
                // The name layout also uses the id text, but ViewHolder reads it as a TextView.
                v = inflater.inflate(R.layout.snippet_item1, parent, false);
                return new ViewHolder(v,viewType);
        }
        // Reached only for a view type getItemViewType never returns.
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        switch(getItemViewType(position)) {
            case TYPE_ITEM:
                // Binding puts the stored label back into the EditText. Any typed text in that
                // view is replaced, because edits are never written back to mData.
                holder.textNumber.setText(mData.get(position).label);
                break;
            case TYPE_SEPARATOR:
                holder.textLabel.setText(mData.get(position).label);
                break;
            case TYPE_NAME:
                holder.textLabel.setText(mData.get(position).label);
                break;
        }

    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Only the fields for the holder's type are set; the others stay null, and each bind case
     * touches only its own field.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public EditText textNumber;
        public TextView textLabel;

        public ViewHolder(View itemView, int type) {
            super(itemView);

            switch(type) {
                case TYPE_ITEM:
                    textNumber = (EditText) itemView.findViewById(R.id.text);

                    break;
                case TYPE_SEPARATOR:
                    textLabel = (TextView) itemView.findViewById(R.id.textSeparator);
                    break;
                case TYPE_NAME:
                    textLabel = (TextView) itemView.findViewById(R.id.text);
                    break;
            }
        }

    }
}
