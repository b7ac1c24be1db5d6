/*
 * Feeds a RecyclerView with one fixed header view at position 0, followed by one row per
 * HomePageTabItem. Every other position p shows data item p - 1, which is why getItemCount adds
 * one. Row clicks go to a single listener, and each row's view id is set from its item so the
 * listener can tell the tabs apart.
 */
package com.valdavel.doctorQH.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.model.HomePageTabItem;

import java.util.List;

public class HomePageTabAdapter extends RecyclerView.Adapter{

    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_ITEM = 1;

    private Context mContext;
    private List<HomePageTabItem> data;
    private LayoutInflater inflater;
    /**
     * Built outside the adapter and wrapped in HeaderViewHolder; the adapter never inflates or
     * binds it.
     */
    private final View header;

    public HomePageTabAdapter(Context context, View header, List<HomePageTabItem> data) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        this.header = header;
        this.data = data;
    }

    /**
     * Replaces the list without notifying, so the RecyclerView shows the new items only after a
     * notify call.
     */
    public void setData(List<HomePageTabItem> data) {
        this.data = data;
    }

    @Override
    public int getItemCount() {
        // One extra position for the header; for example, 4 items give 5 positions, 0 through 4.
        return data.size() + 1 ;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, int i) {
        if (isHeader(i))
            return;
        // Shifts past the header: position 1 reads data[0], and position 4 reads data[3].
        HomePageTabItem item = data.get(i-1);
        MyViewHolder holder = (MyViewHolder) holder1;
        // The clicked view passed to the listener carries this item's view id, which is how tabs
        // are told apart.
        holder.itemView.setId(item.getViewId());
        // Uses the item's second drawable, so getDrawables must return at least two entries.
        holder.imageView.setImageDrawable(item.getDrawables()[1]);
        holder.textView.setText(item.getText());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so a listener set after binding still receives
                // clicks.
                if(mOnHomePageTabClickListener != null){
                    mOnHomePageTabClickListener.onClick(v);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == ITEM_VIEW_TYPE_HEADER)
            return new HeaderViewHolder(header);
        View view = inflater.inflate(R.layout.fragment_hometab_homepage_item, null);
        return new MyViewHolder(view);
    }

    private OnHomePageTabClickListener mOnHomePageTabClickListener;

    public void setOnHomePageTabClickListener(OnHomePageTabClickListener onHomePageTabClickListener) {
        mOnHomePageTabClickListener = onHomePageTabClickListener;
    }

    public interface OnHomePageTabClickListener{
        void onClick(View view);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView textView;
        public MyViewHolder(View view) {
            super(view);
            this.imageView = (ImageView) view.findViewById(R.id.image);
            this.textView = (TextView) view.findViewById(R.id.text);
        }
    }

    /**
     * Only position 0 is the header; getItemViewType and onBindViewHolder both rely on this.
     */
    public boolean isHeader(int position) {
        return position == 0;
    }

}
