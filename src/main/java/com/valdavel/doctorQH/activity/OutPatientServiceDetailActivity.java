/*
 * Shows a read-only list of outpatient charge items passed in by the caller through the launching
 * Intent. onCreate takes the item list from the Intent and sets up a custom title bar. It then
 * attaches an empty-state view and binds the list to an inner adapter. The adapter turns each item
 * into a row with its 1-based order number, name, fee and quantity. No data is loaded here;
 * everything shown comes from the Intent.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.OutPatientServiceDetail;

import java.util.ArrayList;

public class OutPatientServiceDetailActivity extends BaseAppCompatActivity {

    private TextView empty_text;
    private ProgressBar empty_progress;
    private View empty_view;
    private ListView listView;
    private CostInfoAdapter leftAdapter;

    private ArrayList<OutPatientServiceDetail> itemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_cost);

        // The adapter keeps this same ArrayList reference, so the rows always reflect this one
        // list.
        itemList=getIntent().getParcelableArrayListExtra("item_list");

        initActionBar();
        

        // The empty view is inflated without a parent and then added to the list's parent, because
        // setEmptyView only switches visibility between the two views and needs the empty view to
        // already be in the layout.
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);

        listView = (ListView) findViewById(R.id.choose_list_left);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);// 设置单选
        listView.setItemsCanFocus(true);
        ((ViewGroup) listView.getParent()).addView(empty_view);
        listView.setEmptyView(empty_view);

        // The spinner is hidden and the text shown because all items are already present at
        // creation and nothing loads later, so an empty list is final.
        empty_progress.setVisibility(View.GONE);
        empty_text.setVisibility(View.VISIBLE);
        leftAdapter = new CostInfoAdapter(this, itemList);
        listView.setAdapter(leftAdapter);
        
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);


        View actionBarView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        Toolbar parent = (Toolbar)actionBarView.getParent();
        parent.setContentInsetsAbsolute(0,0);// 去除两边padding
        TextView txtv_title= (TextView) actionBarView.findViewById(R.id.title_text);
        txtv_title.setText("门诊收费明细");

    }

    /**
     * Closes the screen; calling overridePendingTransition(0, 0) right after finish suppresses the
     * exit animation.
     */
    public void onCancelEvent(View v) {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Adapter over the Intent's item list; each row's position gives both its data and its
     * displayed order number, and getItemId returns the position itself.
     */
    class CostInfoAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ArrayList<OutPatientServiceDetail> costInfos;
        private viewHolder holder;

        public CostInfoAdapter(Context context, ArrayList<OutPatientServiceDetail> list) {
            super();
            this.context = context;
            this.costInfos = list;
            inflater = LayoutInflater.from(context);
        }


        public class viewHolder {
            public TextView order;
            public TextView spec;
            public TextView fee;
            public TextView qty;
        }


        @Override
        public int getCount() {
            return costInfos.size();
        }


        @Override
        public OutPatientServiceDetail getItem(int position) {
            return costInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh holder is made on every call but is kept only when a new row is inflated; a
            // recycled row replaces it with the holder stored in its tag.
            holder = new viewHolder();

            final OutPatientServiceDetail costInfo = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.outpatient_service_detail_item, parent, false);
                holder.order = (TextView) convertView.findViewById(R.id.orderText);
                holder.spec = (TextView) convertView.findViewById(R.id.specText);
                holder.fee = (TextView) convertView.findViewById(R.id.feeText);
                holder.qty = (TextView) convertView.findViewById(R.id.qtyText);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }

            // Order numbers are 1-based, so position 0 shows "1".
            holder.order.setText((position + 1) + "");
            holder.spec.setText(costInfo.item_name);
            holder.fee.setText("¥" + costInfo.fee);
            // With qty 2 and unit "box" the row reads "数量: 2/box"; with a null or empty unit it
            // reads "数量: 2".
            if (TextUtils.isEmpty(costInfo.unit)) {
                holder.qty.setText("数量: " + costInfo.qty);
            } else {
                holder.qty.setText("数量: " + costInfo.qty + "/" + costInfo.unit);
            }

            return convertView;
        }
    }
   
}
