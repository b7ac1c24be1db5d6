/*
 * Sets up the statistics report screen: a custom title bar, a list bound to ReportAdapter over
 * reportItems, and the shared empty-state view, which starts with its spinner showing. ReportItem
 * has no fields, and the adapter's getView returns plain View instances passed to a bindView with
 * an empty body. With the list empty, the empty view stays visible. errorHandler swaps its spinner
 * for text and shows an error dialog.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseActionBarActivity;

import java.util.ArrayList;

/**
 * 统计报表页面
 */

public class ReportActivity extends BaseActionBarActivity{

    private ProgressBar empty_progress;
    private TextView empty_text;
    private String identy_id;
    private ListView listView;
    private ReportAdapter adapter;
    /**
     * Created at field initialization, so the adapter never receives null from onCreate.
     */
    private ArrayList<ReportItem> reportItems = new ArrayList<>();
    private View empty_view;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        initActionBar();
        // Reads the named preferences file directly; identy_id is null if the key is absent.
        SharedPreferences pref = this.getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);

        identy_id = pref.getString("identyId", null);
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view,
                null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);

        listView = (ListView) findViewById(R.id.list_view);
        ((ViewGroup) listView.getParent()).addView(empty_view);
        listView.setEmptyView(empty_view);
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);
        adapter = new ReportAdapter(this,reportItems);
        listView.setAdapter(adapter);

    }

    /**
     * Same custom-title setup as other screens; clearing the Toolbar's content insets lets the
     * title layout fill the bar's width.
     */
    private void initActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = getLayoutInflater();
        View customActionView = inflater.inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(customActionView,            //给Toolbar添加布局
                new ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Toolbar parent =(Toolbar)customActionView.getParent();
        parent.setContentInsetsAbsolute(0,0);
        TextView textTitle = (TextView) customActionView.findViewById(R.id.title_text);
        textTitle.setText("统计报表");
    }

    /**
     * Ends the loading state by showing the empty text and hiding the spinner, then shows obj,
     * cast to String, in a dismissible error dialog.
     */
    private Handler errorHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            String message = (String) msg.obj;
            new SweetAlertDialog(ReportActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(message).setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                        }
                    }).show();
        }
    };

    /**
     * Closes the screen with the transition animation disabled.
     */
    public void onCancelEvent(View view) {

        finish();
        overridePendingTransition(0, 0);
    }

    class ReportItem{

    }
    class ReportAdapter extends BaseAdapter{

        private LayoutInflater inflater;

        private ArrayList<ReportItem> items;

        private Context mContext;

        /**
         * A null list is replaced by a new empty one, so getCount never dereferences null.
         */
        public ReportAdapter(Context context, ArrayList<ReportItem> items) {
            mContext = context;
            inflater = LayoutInflater.from(mContext);
            if(items == null){
                items = new ArrayList<>();
            }
            this.items = items;
        }
        /**
         * Swaps the backing list with the same null rule; the ListView refreshes only after a
         * data-change notification.
         */
        public void setData(ArrayList<ReportItem> items){
            if(items == null){
                items = new ArrayList<>();
            }
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the recycled view when one is given, otherwise creates a bare View, and binds the
         * row in both cases.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v;
            if(view == null){
                v = new View(mContext);
            }else{
                v = view;
            }
            bindView(v,i);
            return v;
        }

        private void bindView(View v,int position){

        }
    }
}
