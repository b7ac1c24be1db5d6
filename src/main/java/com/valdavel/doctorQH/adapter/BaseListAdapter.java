/*
 * Base for list adapters that hold a list of any element type and an inflater built from the
 * caller's context; subclasses supply only getView.
 */
package com.valdavel.doctorQH.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类，data可以为null（此时没有条目）；子类实现getView
 */
public abstract class BaseListAdapter extends BaseAdapter {
    protected LayoutInflater inflater;
    protected List<?> data;

    public BaseListAdapter(Context context, List<?> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    public void setData(List<?> data) {
        // Only swaps the reference; the list view redraws once the caller runs
        // notifyDataSetChanged.
        this.data = data;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay fixed when items move.
        return position;
    }
}
