/*
 * Shows an evaluation screen: a custom action bar with a title and a submit label, above a list of
 * ten generated records drawn by the inner RecordListAdapter. onCreate installs the action bar,
 * inflates the layout, and then hands the record list to the adapter. The adapter fills each row's
 * avatar, name, message and money from one Record. The records are built once, when the screen is
 * created, and are not refreshed afterwards.
 */
package com.valdavel.doctorQH.activity.wz;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.List;

public class WZKstwDssaxActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private ListView recordListView;
    private RecordListAdapter adapter;

    /**
     * initRecordData draws one random entry from each of these arrays for every record, so their
     * lengths need not match.
     */
    String[] moneys = new String[]{"2元", "5元", "10元", "20元", "50元"};
    String[] messages = new String[]{"非常感谢", "还是挺好的", "一般的还是行", "不一定","可能"};


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();
        setContentView(R.layout.activity_wz_kstw_dssax);

        recordListView = (ListView)findViewById(R.id.record_list);
        adapter = new RecordListAdapter(WZKstwDssaxActivity.this, initRecordData());
        recordListView.setAdapter(adapter);
    }

    @SuppressWarnings("all")
    private List<Record> initRecordData() {
        List<Record> recordList = new ArrayList<>();
        // Each of the ten records gets a name of up to eight digits from Math.random()*100000000
        // truncated to int; for example 0.12345678 gives 12345678. Each array index is
        // random*length, which truncates into 0..length-1 because Math.random() is below 1. The
        // avatar field is left unset.
        for(int i=0;i<10;i++){
            Record rec = new Record();
            rec.name = String.valueOf((int)(Math.random() * 100000000));
            rec.message = messages[(int)(Math.random() * messages.length)];
            rec.money = moneys[(int)(Math.random() * moneys.length)];
            recordList.add(rec);
        }
        return recordList;
    }

    private void initActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View actionbarView = getLayoutInflater().inflate(R.layout.layout_title_back_text,null);
        actionBar.setCustomView(actionbarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The custom view's parent is cast to Toolbar so its content insets can be zeroed, letting
        // the custom bar span the full width. This relies on the support action bar being backed
        // by a Toolbar.
        Toolbar parent =(Toolbar) actionbarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView title = (TextView)actionbarView.findViewById(R.id.title_text);
        title.setText("评价");
        TextView extra =  (TextView)actionbarView.findViewById(R.id.extra_text);
        extra.setText("提交评价");
        extra.setOnClickListener(this);
    }

    /**
     * Takes a View so it can act as a layout onClick handler. The zero transition arguments
     * suppress the exit animation.
     */
    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    class Record {
         String avatar;
         String name;
         String message;
         String money;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    class RecordListAdapter extends BaseAdapter {
        private Context context;

        private LayoutInflater inflater;

        private List<Record> data;

        public RecordListAdapter(Context context, List<Record> data) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            setData(data);
        }

        public void setData(List<Record> data) {
            // A null list is replaced with an empty one, so getCount and getItem never dereference
            // null.
            this.data = data == null ? new ArrayList<Record>() : data;
        }


        @Override
        public int getCount() {
            return this.data.size();
        }

        @Override
        public Object getItem(int position) {
            return this.data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Record item = data.get(position);
            // A recycled row is reused as it is. Every field is rewritten below, so no value from
            // the row's previous position survives.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.activity_wz_kstw_dssax_list_item, null);
            }

            ImageView doctorPhoto = (ImageView)convertView.findViewById(R.id.doctor_photo);
            // Loads the avatar with a 12-second timeout, showing role_1 while it loads and again
            // if the load fails.
            Ion.with(context)
                    .load(item.avatar)
                    .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                    .setTimeout(12000).withBitmap().placeholder(R.drawable.role_1)
                    .error(R.drawable.role_1)
                    .intoImageView(doctorPhoto);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            // Appending an empty string turns a null field into the text null instead of passing
            // null to setText.
            name.setText(item.name + "");

            TextView message = (TextView) convertView.findViewById(R.id.message);
            message.setText(item.message + "");

            TextView money = (TextView) convertView.findViewById(R.id.money);
            money.setText(item.money + "");

            return convertView;
        }

    }
}
