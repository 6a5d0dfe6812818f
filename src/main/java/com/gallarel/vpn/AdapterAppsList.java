/*
 * Lists AppList entries in a RecyclerView. onCreateViewHolder inflates item_app into an
 * OriginalViewHolder that holds the icon, name and row views, and onBindViewHolder fills them from
 * items by position. Rows whose status is on get the enable_app colour. A tap on a row goes to the
 * listener set through setOnItemClickListener, if there is one, together with that row's app and
 * position.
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

/**
 * Binds each installed app to one item_app row, highlighted with enable_app while the app is on.
 */
public class AdapterAppsList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<AppList> items = new ArrayList<>();
    public Context ctx;
    public OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, AppList obj, int pos);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so the caller and the adapter share one
     * list; ctx is used only to look up the highlight colour.
     */
    public AdapterAppsList(Context context, List<AppList> items) {
        this.items = items;
        ctx = context;
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView name;
        public View lyt_parent;

        public OriginalViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            name = v.findViewById(R.id.name);
            lyt_parent = v.findViewById(R.id.lyt_parent);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        OriginalViewHolder view = (OriginalViewHolder) holder;
        AppList app = items.get(position);
        view.image.setImageDrawable(app.getIcon());
        view.name.setText(app.getName());
        if (app.getStatus()) {
            view.lyt_parent.setBackgroundColor(ctx.getResources().getColor(R.color.enable_app));
        } else {
            // Resource 0 removes the background, which undoes a highlight that a recycled row may
            // still carry from an earlier app.
            view.lyt_parent.setBackgroundResource(0);
        }
        view.lyt_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional, and taps are ignored without one. The app is looked up
                // again at tap time, using the position captured when the row was bound.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, items.get(position), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
