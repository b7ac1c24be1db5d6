/*
 * Shows a list of image URLs passed in the launching Intent and opens a tapped image in
 * EaseShowBigImageNewActivity. onCreate reads the "title" and "pictures" extras, builds the custom
 * back bar, and binds the URL list to the inner PictureListAdapter, which loads each row's bitmap
 * asynchronously with Ion. An empty-view layout sits beside the ListView, so a missing or empty
 * "pictures" extra shows its text instead of a blank list. The activity handles row taps itself
 * through onItemClick.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.hyphenate.easeui.ui.EaseShowBigImageNewActivity;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class PictureListActivity extends BaseAppCompatActivity implements AdapterView.OnItemClickListener{
    private ArrayList<String> pictureList;
    private String title;
    private ListView listView;
    private PictureListAdapter adapter;
    private View empty_view;
    private TextView empty_text;
    private ProgressBar empty_progress;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title must be read before initActionBar, which uses it; a missing extra leaves it
        // null and the bar falls back to a fixed default text.
        this.title = getIntent().getStringExtra("title");
        // This may be null; the adapter replaces null with an empty list, so the list then has
        // zero rows.
        pictureList = getIntent().getStringArrayListExtra("pictures");
        initActionBar();
        setContentView(R.layout.activity_picture_list);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        adapter = new PictureListAdapter(this, this.pictureList);
        listView.setAdapter(adapter);
        // The empty view is inflated without a parent, so it has to be added to the ListView's
        // parent before setEmptyView can show it when the adapter count is zero.
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        // The text is shown and the progress bar hidden because the data arrives complete in the
        // Intent, so there is no loading state.
        empty_text.setVisibility(View.VISIBLE);
        empty_progress.setVisibility(View.GONE);
        ((ViewGroup)listView.getParent()).addView(empty_view);
        listView.setEmptyView(empty_view);
        initPictureViews();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View view = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
        ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
        TextView title_text = (TextView) view.findViewById(R.id.title_text);
        if (this.title != null) {
            title_text.setText(this.title);
        } else {
            title_text.setText("图片浏览");
        }
    }

    public void onCancelEvent(View view) {
        finish();
        // Called right after finish so the closing screen has no exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String url = (String) parent.getAdapter().getItem(position);
        // Null or whitespace-only URLs are ignored, so tapping such a row does nothing.
        if (url != null && !url.trim().equals("")) {
            Intent intent = new Intent(this, EaseShowBigImageNewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    private void initPictureViews() {

    }

    /**
     * Row adapter over a list of image URLs; the item id is the position, and null data becomes an
     * empty list so getCount is 0.
     */
    class PictureListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<String> data;
        private Context context;

        public PictureListAdapter(Context context, List<String> data) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.data = data == null ? new ArrayList<String>() : data;
        }

        /**
         * Uses the same null rule as the constructor; the ListView only redraws after
         * notifyDataSetChanged is called.
         */
        public void setData(List<String> data) {
            this.data = data == null ? new ArrayList<String>() : data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse convertView, so the layout is inflated only when none is
            // supplied.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_picture_list_item, null);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.picture);
            if (imageView != null) {
                // Ion fetches the URL with a 12000 ms timeout and shows default_picture both while
                // loading and on failure.
                Ion.with(context)
                        .load(data.get(position))
                        .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                        .setTimeout(12000)
                        .withBitmap()
                        .placeholder(R.drawable.default_picture)
                        .error(R.drawable.default_picture)
                        .intoImageView(imageView);
            }
            return convertView;
        }
    }
}
