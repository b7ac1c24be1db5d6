/*
 * Shows one physical-exam report: a header built from the Exam passed in the Intent, followed by a
 * paged list of result rows fetched from the server. requestExamDetail posts the hospital code, ID
 * number, page number, exam number and saved token. Its callback either clears and refills the
 * shared data list (first page) or appends to it (later pages), then hands that same list to
 * ExamDetailAdapter. Pull-to-refresh resets c_page to 1, load-more advances it until it reaches
 * total_pages, and failures go through errorHandler, which shows the "no data" text and an error
 * dialog.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.BaseExamItem;
import com.valdavel.doctorQH.model.Exam;
import com.valdavel.doctorQH.model.ExamItem;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.refresh.BGANormalRefreshViewHolder;
import com.valdavel.doctorQH.refresh.BGARefreshLayout;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ExamDetailActivity extends BaseAppCompatActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {

	private ProgressBar empty_progress;
	private TextView empty_text;
	private View empty_view;
	private SharedPreferences prefs;
	private BGARefreshLayout refreshLayout;
	private ListView listView;
	private ExamDetailAdapter adapter;
	/**
	 * Rows shown by the adapter; after the first successful load the adapter holds this same list
	 * object, so clearing or refilling it here changes what the ListView shows once
	 * notifyDataSetChanged runs.
	 */
	private ArrayList<BaseExamItem> data = new ArrayList<>();
	private String token, hos_code, hos_name, identy_id, user_name;
	/**
	 * Page last requested; starts at 1, is moved forward by load-more and moved back by one when a
	 * later-page request fails.
	 */
	private int c_page = 1;
	/**
	 * Page count from the latest non-empty response; it stays 0 until one arrives, so load-more
	 * shows "no more data" before that.
	 */
	private int total_pages;
	private Exam exam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exam_detail);
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);

        Intent intent = getIntent();
        hos_code = intent.getStringExtra("hospital_code");
        hos_name = intent.getStringExtra("hospital_name");
        // exam must be present: its identy_id and user_name are read right away, and exam_no is
        // sent with every request.
        exam = intent.getParcelableExtra("exam_item");
        identy_id = exam.identy_id;
		user_name = exam.user_name;

		// Runs after user_name is set because the title text is built from it.
		initActionBar();
        
        empty_view = findViewById(android.R.id.empty);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        // Starts with the spinner showing and the "no data" text hidden; the callbacks swap these
        // when a response or error arrives.
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);
        
        listView = (ListView)findViewById(R.id.record_list);
        // The ListView shows empty_view only while the adapter has no rows; the header added next
        // does not count as a row.
        listView.setEmptyView(empty_view);
        listView.addHeaderView(getExamDetailHeaderView());
        // Begins with an empty list of its own; the first successful response replaces it with
        // data.
        adapter = new ExamDetailAdapter(getApplicationContext(), new ArrayList<BaseExamItem>());
        listView.setAdapter(adapter);

		refreshLayout = (BGARefreshLayout)findViewById(R.id.swipe_container);
		BGANormalRefreshViewHolder holder = new BGANormalRefreshViewHolder(this, true);
		holder.setLoadingMoreText("正在加载更多...");
		refreshLayout.setRefreshViewHolder(holder);
		refreshLayout.setDelegate(this);

        // Initial load of page 1, treated as a refresh, so success clears data first and
        // afterRequest ends the refresh indicator.
        requestExamDetail(1, true);
	}
	
    private void initActionBar(){

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // The custom title bar fills the whole action bar; zeroing the Toolbar content insets
        // below removes the default left gap.
        View barView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(barView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        Toolbar parent =(Toolbar) barView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        ((TextView) barView.findViewById(R.id.title_text)).setText(user_name + "的体检报告");
    }
	
	/**
	 * Public with a single View parameter, the signature a layout onClick attribute calls; closes
	 * the screen with no exit animation.
	 */
	public void onCancelEvent(View view) {
		finish();
		overridePendingTransition(0, 0);
	}
	
	private View getExamDetailHeaderView() {
		View view = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.activity_exam_detail_header, null);
		// Null fields are shown as empty text.
		if(exam != null) {
			((TextView)view.findViewById(R.id.hos_name)).setText(hos_name == null ? "" : hos_name);
			((TextView)view.findViewById(R.id.exam_no)).setText(exam.exam_no == null ? "" : exam.exam_no);
			((TextView)view.findViewById(R.id.user_name)).setText(exam.user_name == null ? "" : exam.user_name);
			((TextView)view.findViewById(R.id.sex)).setText(exam.sex == null ? "" : exam.sex);
			((TextView)view.findViewById(R.id.age)).setText(exam.age == null ? "" : exam.age + (exam.age.contains("岁") ? "" : "岁"));
			((TextView)view.findViewById(R.id.marriage)).setText(exam.marriage == null ? "" : exam.marriage);
			((TextView)view.findViewById(R.id.identy_id)).setText(exam.identy_id == null ? "" : exam.identy_id);
			((TextView)view.findViewById(R.id.create_date)).setText(exam.create_date == null ? "" : exam.create_date);
			((TextView)view.findViewById(R.id.phone)).setText(exam.phone == null ? "" : exam.phone);
			((TextView)view.findViewById(R.id.group_name)).setText(exam.group_name == null ? "" : exam.group_name);
			((TextView)view.findViewById(R.id.group_no)).setText(exam.group_no == null ? "" : exam.group_no);
		}
		return view;
	}
	
    /**
     * c_p is the page to fetch; isFirstPage selects which indicator to stop and whether the list
     * is replaced or appended to.
     */
    private void requestExamDetail(int c_p, final boolean isFirstPage) {

        JsonObject params = DoctorUtil.getHttpDefaultJsonParam(ExamDetailActivity.this);
        params.addProperty("hos_code", hos_code);
        params.addProperty("identy_id", identy_id);
        params.addProperty("c_page", String.valueOf(c_p));
        params.addProperty("exam_no", exam.exam_no);
        params.addProperty("token", token);

        httpRequest("http://app.example:8088/rmc/mobile/web", params, "S_08011", new HttpRequestCallBackSimpleNoDialog(ExamDetailActivity.this){

            @Override
            public boolean afterRequest() {
                // Stops only the indicator this kind of request started: the pull-down refresh for
                // page 1, the load-more footer otherwise.
                if(isFirstPage) {
                    refreshLayout.endRefreshing();
                } else {
                    refreshLayout.endLoadingMore();
                }
                return false;
            }

            @Override
            public void error(Object msg) {
                // Undoes the advance made in onBGARefreshLayoutBeginLoadingMore, so the next
                // load-more asks for the same page again; page-1 requests leave c_page alone.
                if(!isFirstPage) {
                    c_page--;
                }
                // UI work goes through errorHandler, whose handleMessage runs on the looper of the
                // thread that created the activity.
                Message m = new Message();
                m.what = 1;
                m.obj = msg;
                errorHandler.sendMessage(m);
            }

            @Override
            public void onReturnString(String jsonResult) {

                Gson gson = new Gson();
                HttpRequestResult<ExamItem> result = gson.fromJson(jsonResult, new TypeToken<HttpRequestResult<ExamItem>>(){}.getType());
                // A result code of 1 marks success; any other code or a null parse result falls
                // through to error below.
                if(result != null && result.result == 1) {

                    if(result.data_list != null && result.data_list.size() > 0){
                		
                		// total_pages is refreshed from every non-empty page, so the load-more
                		// limit follows the latest server count.
                		total_pages = result.total_pages;
                        if (data == null) {
                            data = new ArrayList<>();
                        }
                        if(isFirstPage) {
                            data.clear();
                        }
                        for(ExamItem item : result.data_list) {

                        	// addToList receives the current list and the Exam, and its return
                        	// value becomes data for the next item.
                        	data = item.addToList(data, exam);
                        }

                        // Points the adapter at data and redraws; from here on the adapter shares
                        // the activity's list.
                        adapter.setData(data);
                        adapter.notifyDataSetChanged();
                	}
                	else{
                        // An empty page keeps existing rows but swaps the spinner for the "no
                        // data" text, which the ListView shows only while the adapter is still
                        // empty.
                        empty_text.setVisibility(View.VISIBLE);
                        empty_progress.setVisibility(View.GONE);
                	}
                } else {
                    // Falls back to "失败" when the server sent no message; on a later page this
                    // also rolls c_page back through error.
                    error(result == null || TextUtils.isEmpty(result.message) ? "失败" : result.message);
                }
            }
        });
    }
	
    /**
     * Hands every row's view to the BaseExamItem at that position, so rows of different kinds can
     * share one list; convertView is ignored and each call asks the item for its view with the
     * stored context and inflater.
     */
    class ExamDetailAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;
        private ArrayList<BaseExamItem> items;

        public ExamDetailAdapter(Context applicationContext, ArrayList<BaseExamItem> items) {
            super();
            this.context = applicationContext;
            // A null list is replaced with an empty one so getCount never dereferences null.
            this.items = items == null ? new ArrayList<BaseExamItem>() : items;
            this.inflater = LayoutInflater.from(applicationContext);
        }

        public void setData(ArrayList<BaseExamItem> items){
            this.items = items == null ? new ArrayList<BaseExamItem>() : items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the ID.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return ((BaseExamItem)getItem(position)).getView(context, inflater);
        }
    }
    
    /**
     * Handles messages from error(): hides the spinner, shows the "no data" text and opens an
     * error dialog whose text is msg.obj, which must be a String; the confirm button only cancels
     * the dialog.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            String _msg = (String) msg.obj;
            SweetAlertDialog sweet = new SweetAlertDialog(ExamDetailActivity.this, SweetAlertDialog.ERROR_TYPE);
            sweet.setContentText(_msg).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    sweetAlertDialog.cancel();
                }
            }).show();
        }
    };

    class Result {

        public int result;
        public int c_page;
        public int total_pages;
        public String message;
        public ArrayList<ExamItem> data_list;
    }

	@Override
	public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {

		// Hides both indicators while the pull-down header shows its own progress.
		empty_progress.setVisibility(View.GONE);
		empty_text.setVisibility(View.GONE);
        // A refresh always restarts from page 1; success clears data before refilling it.
        c_page = 1;
        requestExamDetail(c_page, true);
	}

	@Override
	public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
		
        // Compares the page before incrementing and requests the incremented one: with total_pages
        // 3 after page 1, two calls fetch pages 2 and 3, and a third shows the toast.
        if(c_page++ < total_pages) {
            requestExamDetail(c_page, false);
        } else {
            Toast.makeText(this, "没有更多数据", Toast.LENGTH_SHORT).show();
            // Returns false when nothing was requested, and true after a request starts.
            return false;
        }
		return true;
	}

}
