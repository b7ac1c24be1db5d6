/*
 * Shows a symptom-consultation start screen: a four-column grid whose first cell is an inflated
 * header with three shortcut buttons, followed by one cell per department from the fixed deptData
 * table. initDeptData turns that table into Dept objects, and WZDzzxAdapter shows them after the
 * header. Tapping a department opens WZDzzxDeptActivity with its id as "dept_id". The search box
 * keeps the trimmed text in search as it changes, and on submit or close it opens
 * WZChooseDoctorActivity through searchWZDoctor. Every navigation goes through gotoActivity, which
 * keeps the intent inside this app's package and turns off the transition animation.
 */
package com.valdavel.doctorQH.activity.wz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class WZDzzxActivity extends BaseAppCompatActivity implements View.OnClickListener {
    private InputMethodManager imm;
    private SearchView searchView;
    /**
     * Last trimmed query text. It is updated on each keystroke and set to null when the search
     * view closes, so a submit sends this value rather than the raw query argument.
     */
    private String search;

    private RecyclerView recyclerView;
    private LayoutInflater inflater;
    private WZDzzxAdapter adapter;
    private View headerView;
    private View btnMytj;
    private View btnLszxys;
    private View btnWdgz;

    /**
     * Each row is a display name and a department id: column 0 becomes Dept.name and column 1
     * becomes Dept.id. The ids are not in row order, so a cell's grid position tells nothing about
     * its id.
     */
    private String[][] deptData = {
            {"预防保健科", "1"},
            {"内科", "3"},
            {"外科", "4"},
            {"妇产科", "5"},
            {"妇女保健科", "6"},
            {"儿科", "7"},
            {"小儿外科", "8"},
            {"儿童保健科", "9"},
            {"眼科", "10"},
            {"口腔科", "12"},
            {"中医科", "50"},
            {"皮肤科", "13"},
            {"医疗美容科", "14"},
            {"中西医结合科", "52"},
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        setContentView(R.layout.activity_wz_dzzx);
        initActionBar();

        inflater = LayoutInflater.from(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // Inflated with no parent. The adapter wraps this same view as its single header, and the
        // shortcut buttons are looked up in it further down, so it must exist before the adapter
        // is built.
        headerView = inflater.inflate(R.layout.activity_wz_dzzx_header, null);
        adapter = new WZDzzxAdapter(this, headerView, initDeptData());
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onClick(View itemView, Dept data) {
                Bundle b = new Bundle();
                // The id from column 1 of deptData, for example "3" for the second row, is what
                // the department screen reads back as dept_id.
                b.putString("dept_id", data.id);
                gotoActivity(WZDzzxDeptActivity.class, b);
            }
        });
        recyclerView.setAdapter(adapter);

        // The header spans the whole row, the departments take one cell each
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int viewType) {
                // RecyclerView passes the adapter position here. isHeader is true only for 0, so
                // the header takes all 4 columns and every department takes 1, which gives rows of
                // four departments under the header.
                return (WZDzzxActivity.this.adapter.isHeader(viewType) ? layoutManager.getSpanCount() : 1);
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        btnMytj = headerView.findViewById(R.id.btn_mytj);
        btnMytj.setOnClickListener(this);
        btnLszxys = headerView.findViewById(R.id.btn_lszxys);
        btnLszxys.setOnClickListener(this);
        btnWdgz = headerView.findViewById(R.id.btn_wdgz);
        btnWdgz.setOnClickListener(this);
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setQueryHint("输入姓名查找医生");
        // The search view is expanded so the text field shows at once, then unfocused so the
        // keyboard does not open on entry; onResume repeats the same steps.
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                View v = getCurrentFocus();
                if (v != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Sends the stored search field, which onQueryTextChange has already trimmed, so
                // an empty box sends "" and not null.
                searchWZDoctor(search);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search = newText.trim();
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                View v = getCurrentFocus();
                if (v != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Closing clears the query but still opens the doctor list, only without a
                // search_key extra.
                search = null;
                searchWZDoctor(null);
                return true;
            }
        });
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Replaces the default title with a custom back-bar layout that fills the whole bar. The
        // Toolbar's content insets are then zeroed so the custom view reaches both edges.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View headerView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(headerView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        Toolbar parent = (Toolbar) headerView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        TextView title = (TextView) headerView.findViewById(R.id.title_text);
        title.setText("对症咨询");
    }

    public void onCancelEvent(View cancel) {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done on every return to the screen so that coming back from another activity does not
        // leave the search field focused with the keyboard open.
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.clearFocus();
    }

    @Override
    public void onClick(View v) {
        // Only the three header buttons register this activity as their listener; any other id
        // falls through and does nothing.
        switch (v.getId()) {
            case R.id.btn_mytj:
                gotoActivity(WZDzzxMytjActivity.class, null);
                break;
            case R.id.btn_lszxys:
                gotoActivity(WZDzzxLszxysActivity.class, null);
                break;
            case R.id.btn_wdgz:
                gotoActivity(WZDzzxWdgzActivity.class, null);
                break;
        }
    }

    /**
     * A null key leaves the bundle empty, so the target screen gets no search_key extra at all.
     */
    private void searchWZDoctor(String searchKey) {
        Bundle b = new Bundle();
        if (searchKey != null)
            b.putString("search_key", searchKey);
        gotoActivity(WZChooseDoctorActivity.class, b);
    }

    private void gotoActivity(Class clazz, Bundle extras) {
        Intent i = new Intent(this, clazz);
        if (extras != null)
            i.putExtras(extras);
        // Limits resolution of the intent to this application's own package.
        i.setPackage(getPackageName());
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    class Dept {
        String id;
        String name;
    }

    /**
     * Builds one Dept per deptData row, in table order. With 14 rows the list has 14 entries, so
     * getItemCount reports 15.
     */
    private List<Dept> initDeptData() {
        List<Dept> list = new ArrayList<Dept>();
        for (int i = 0; i < deptData.length; i++) {
            Dept d = new Dept();
            d.name = deptData[i][0];
            d.id = deptData[i][1];
            list.add(d);
        }
        return list;
    }

    public interface OnItemClickListener {
        public void onClick(View itemVier, Dept data);
    }

    class WZDzzxAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        private List<Dept> data;
        private Context mContext;
        private OnItemClickListener mOnItemClickListener;
        private static final int ITEM_VIEW_TYPE_HEADER = 0;
        private static final int ITEM_VIEW_TYPE_ITEM = 1;
        private final View header;

        public WZDzzxAdapter(Context context, View header, List<Dept> data) {
            this.mContext = context;
            this.inflater = LayoutInflater.from(context);
            this.header = header;
            this.data = data;
        }

        @Override
        public int getItemCount() {
            // One extra slot for the header at position 0; department i sits at adapter position i
            // + 1.
            return data.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return (isHeader(position) ? ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ITEM);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (isHeader(position)) {
                return;
            }

            // Shifts by one to skip the header: position 1 maps to data index 0, and the last
            // position, 14, maps to index 13.
            final Dept item = data.get(position - 1);
            MyViewHolder mHolder = (MyViewHolder) holder;

            // Concatenating with "" makes a null name show as "null" instead of failing.
            mHolder.textView.setText("" + item.name);

            // A new listener is attached on every bind and captures this row's Dept, so a recycled
            // view always reports the department it shows now.
            mHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onClick(v, item);
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int type) {
            if (type == ITEM_VIEW_TYPE_HEADER) {
                // The same header view instance is wrapped each time; there is only one header
                // position.
                return new HeaderViewHolder(header);
            }
            View itemView = inflater.inflate(R.layout.activity_wz_dzzx_list_item, null);
            return new MyViewHolder(itemView);
        }

        public void setOnItemClickListener(OnItemClickListener l) {
            mOnItemClickListener = l;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Compares against 0, which is both ITEM_VIEW_TYPE_HEADER and the header's position, so
         * callers may pass either a view type or a position.
         */
        public boolean isHeader(int viewType) {
            return (viewType == 0);
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            public HeaderViewHolder(View view) {
                super(view);
            }
        }

        private class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView textView;

            public MyViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.text);
            }
        }
    }
}
