// Stand-in for the haarman ListViewAnimations library: wraps the app's adapter and shows its rows
// unchanged (the dismiss animation is never started by this app, so it is left out).
package com.haarman.listviewanimations.itemmanipulation;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

public class AnimateDismissAdapter<T> extends BaseAdapter {
    private final BaseAdapter decorated;

    public AnimateDismissAdapter(BaseAdapter baseAdapter, OnDismissCallback callback) {
        decorated = baseAdapter;
    }

    public void setAbsListView(AbsListView listView) {
        // the list the dismiss animation would run on; nothing to keep without it
    }

    @Override
    public int getCount() {
        return decorated.getCount();
    }

    @Override
    public Object getItem(int position) {
        return decorated.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return decorated.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return decorated.getView(position, convertView, parent);
    }

    @Override
    public boolean hasStableIds() {
        return decorated.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return decorated.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return decorated.getItemViewType(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        decorated.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        decorated.unregisterDataSetObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        decorated.notifyDataSetChanged();
    }
}
