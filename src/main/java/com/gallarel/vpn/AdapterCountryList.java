/*
 * Binds a list of Country entries to RecyclerView rows inflated from item_city. Each row shows a
 * flag image fetched by URL, the country and city text, and a load percentage whose colour depends
 * on thresholds. A click on a row's lyt_parent view goes to the listener registered through
 * setOnItemClickListener, together with the entry and its position. With no listener set, clicks
 * do nothing.
 */
package com.gallarel.vpn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.strongswan.android.logic.StrongSwanApplication;

public class AdapterCountryList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This empty list is only a placeholder, because the constructor always replaces it with the
     * caller's list.
     */
    public List<Country> items = new ArrayList<>();
    public Context ctx;
    public OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, Country obj, int pos);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public AdapterCountryList(Context context, List<Country> items) {
        // The adapter keeps the caller's list reference, so getItemCount and binding read whatever
        // that list holds at the time.
        this.items = items;
        ctx = context;
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView description;
        public View lyt_parent;
        public TextView load;

        public OriginalViewHolder(View v) {
            super(v);
            image =  v.findViewById(R.id.image);
            name =  v.findViewById(R.id.name);
            description = v.findViewById(R.id.description);
            lyt_parent = v.findViewById(R.id.lyt_parent);
            load = v.findViewById(R.id.load);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false as the last argument lets the RecyclerView attach the row itself, while
        // the parent still supplies the layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Every holder comes from onCreateViewHolder as an OriginalViewHolder, so this check
        // passes for each row.
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder view = (OriginalViewHolder) holder;

            Country c = items.get(position);

            // The URL is the flag_url string resource followed by the country code and ".png", so
            // code "de" becomes flag_url + "de.png".
            String flagUrl = StrongSwanApplication.getContext().getResources().getString(R.string.flag_url) + c.country_code + ".png";
            StrongSwanApplication.getIL().from(flagUrl).load(view.image);
            view.name.setText(c.country);
            view.description.setText(c.city);
            view.load.setText(String.valueOf(c.load) + "%");
            // The three ranges cover every int without overlap: 0–50 uses success_text, 51–75 uses
            // warning_text, and 76 and above use disconnect. For example, a load of 60 turns
            // warning_text and a load of 50 stays success_text.
            if(c.load < 51)
                view.load.setTextColor(StrongSwanApplication.getContext().getResources().getColor(R.color.success_text));
            if(c.load > 50 && c.load < 76)
                view.load.setTextColor(StrongSwanApplication.getContext().getResources().getColor(R.color.warning_text));
            if(c.load > 75)
                view.load.setTextColor(StrongSwanApplication.getContext().getResources().getColor(R.color.disconnect));

            // A new listener replaces the old one on each bind, so a recycled row reports the
            // entry it was most recently bound to.
            view.lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // The position here is the one captured when the row was bound, and it is
                        // looked up again in items at the moment of the click.
                        mOnItemClickListener.onItemClick(v, items.get(position), position);
                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

}
