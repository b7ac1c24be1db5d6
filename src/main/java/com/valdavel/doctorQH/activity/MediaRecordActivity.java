/*
 * Shows a paged list of treatment records (date, visit type, doctor, disease, hospital) fetched
 * from a remote service. onCreate reads the token from preferences and the hospital, identity and
 * user name from the intent, wires the list, empty view and pull layout, then loads page 1.
 * getMediaRecordData sends the current c_page and handles the reply: refreshes replace the list,
 * load-more appends, and each success stores total_pages. The activity and the adapter share one
 * mediaRecords list, and failures reach the errorHandler, which shows a dialog.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.refresh.BGANormalRefreshViewHolder;
import com.valdavel.doctorQH.refresh.BGARefreshLayout;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class MediaRecordActivity extends BaseAppCompatActivity implements
    BGARefreshLayout.BGARefreshLayoutDelegate {

  private View empty_view;
  private ProgressBar empty_progress;
  private TextView empty_text;
  private ListView listView;
  private BGARefreshLayout refreshLayout;
  private ArrayList<MediaRecordInfo> mediaRecords;
  private MediaRecordAdapter leftAdapter;
  /**
   * One-based page to request; load-more raises it before the request and error lowers it again,
   * so a failed page can be asked for once more.
   */
  private int c_page = 1;
  /**
   * Set from every successful reply and zero before the first, so load-more refuses until one page
   * has arrived.
   */
  private int total_pages;
  /**
   * The first load is started by onCreate rather than by the refresh layout, so its afterRequest
   * has no refresh or load-more state to end.
   */
  private boolean isFrist = true;

  private SharedPreferences prefs;
  private String token;
  private String hospital_code;
  private String identyId;
  private String user_name;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_test_report);
    // Token is null when none has been stored, and is then sent as-is.
    prefs = getSharedPreferences("com.valdavel.doctorQH",
        Context.MODE_PRIVATE);
    token = prefs.getString("token",
        null);
    Intent intent=getIntent();
    // These extras are null if the caller did not put them; user_name becomes the bar title.
    hospital_code =intent.getStringExtra("hospital_code");
    identyId = intent.getStringExtra("identyId");
    user_name = intent.getStringExtra("user_name");
    initActionBar();
    empty_view = findViewById(android.R.id.empty);
    empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
    empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
    listView = (ListView) findViewById(R.id.choose_list_left);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setItemsCanFocus(true);
    listView.setEmptyView(empty_view);
    // Until the first reply, the empty view shows only the spinner.
    empty_progress.setVisibility(View.VISIBLE);
    empty_text.setVisibility(View.GONE);
    refreshLayout = (BGARefreshLayout) findViewById(R.id.swipe_container);
    // 为BGARefreshLayout 设置代理
    refreshLayout.setDelegate(this);
    BGANormalRefreshViewHolder refreshViewHolder =
        new BGANormalRefreshViewHolder(this, true);
    refreshLayout.setRefreshViewHolder(refreshViewHolder);
    // The adapter keeps this same list instance, so changing mediaRecords and then calling
    // notifyDataSetChanged redraws the rows.
    mediaRecords = new ArrayList<>();
    leftAdapter = new MediaRecordAdapter(MediaRecordActivity.this, mediaRecords);
    listView.setAdapter(leftAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaRecordInfo info = (MediaRecordInfo) parent.getItemAtPosition(position);
      }
    });
    getMediaRecordData(true);
  }

  private void initActionBar() {

    ActionBar utionBar = getSupportActionBar();

    utionBar.setDisplayShowHomeEnabled(false);
    utionBar.setDisplayShowCustomEnabled(true);

    utionBar.setDisplayShowTitleEnabled(false);
    // Inflated without a parent; its size comes from the LayoutParams given to setCustomView.
    final View customView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);

    utionBar.setCustomView(customView, new ActionBar.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

    // The custom view sits inside the Toolbar, and zero content insets let it span the full width.
    final Toolbar parent = (Toolbar) customView.getParent();
    parent.setContentInsetsAbsolute(0, 0);
    TextView title_text = (TextView) customView.findViewById(R.id.title_text);
    title_text.setText(user_name);
  }

  public void onCancelEvent(View view) {
    finish();
    // Passing 0 for both animations drops the closing transition.
    overridePendingTransition(0, 0);
  }

  /**
   * Posts identity, hospital code, page and token as service S_07030; isRefresh chooses between
   * replacing the rows and appending to them.
   */
  private void getMediaRecordData(final Boolean isRefresh) {
    JsonObject json = DoctorUtil.getHttpDefaultJsonParam(MediaRecordActivity.this);
    json.addProperty("identy_id", identyId);
    json.addProperty("hos_code", hospital_code);
    json.addProperty("c_page", c_page);
    json.addProperty("token", token);
    this.httpRequest("http://app.example:8088/rmc/mobile/web", json, "S_07030", new HttpRequestCallBack() {
      @Override
      public void beforeRequest() {
        // A refresh empties the rows before sending, so the empty view appears with its spinner; a
        // load-more keeps the rows and hides the spinner.
        if (isRefresh) {
          mediaRecords.clear();
          leftAdapter.notifyDataSetChanged();
          empty_progress.setVisibility(View.VISIBLE);
        } else {
          empty_progress.setVisibility(View.GONE);
        }

        empty_text.setVisibility(View.GONE);
      }

      @Override
      public boolean afterRequest() {
        // Only requests started by the refresh layout have an animation to stop, so the first call
        // just clears the flag.
        if (isFrist) {
          isFrist = false;
        } else {
          if (isRefresh) {
            refreshLayout.endRefreshing();
          } else {
            refreshLayout.endLoadingMore();
          }
        }
        return false;
      }

      @Override
      public void error(Object obj) {
        // Undoes the load-more increment. Example: on page 2 of 3, load-more sets c_page to 3; a
        // failure puts it back to 2, and the next pull asks for 3 again.
        if (!isRefresh) {
          c_page--;
        }
        // what is 1 and obj carries the message; the handler casts obj to String.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = obj;
        errorHandler.sendMessage(msg);
      }

      @Override
      public void onReturnString(String jsonStr) {
        HttpRequestResult<MediaRecordInfo> result = gson.fromJson(jsonStr, new TypeToken<HttpRequestResult<MediaRecordInfo>>() {
        }.getType());

        if (result != null) {
          // A result of 1 means success; any other value goes to error with the server message, or
          // the default text when that message is empty.
          if (result.result == 1) {
              total_pages = result.total_pages;
              if (result.data_list != null && result.data_list.size() > 0) {
                // 正常列表数据

                mediaRecords.addAll(result.data_list);
                leftAdapter.notifyDataSetChanged();
                // Example: with c_page 1 and total_pages 3 the toast says more can be pulled; with
                // c_page 3 it says loading is done.
                if (c_page < total_pages) {
                  Toast.makeText(MediaRecordActivity.this, "加载完成,可下拉加载更多数据", Toast.LENGTH_SHORT).show();
                } else {
                  Toast.makeText(MediaRecordActivity.this, "加载完成", Toast.LENGTH_SHORT).show();
                }

              } else if (isRefresh) {
                mediaRecords.clear();
                leftAdapter.notifyDataSetChanged();
                empty_text.setVisibility(View.VISIBLE);
                empty_progress.setVisibility(View.GONE);
              }
          } else {
            error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
          }
        } else {
          // A reply that Gson parses to null, such as an empty body, is shown as an empty list
          // without the error dialog.
          mediaRecords.clear();
          leftAdapter.notifyDataSetChanged();
          empty_text.setVisibility(View.VISIBLE);
          empty_progress.setVisibility(View.GONE);
        }
      }
    });
  }

  @Override
  public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
    // Resetting first makes every refresh restart from page 1, whatever page load-more had
    // reached.
    c_page = 1;
    getMediaRecordData(true);
  }

  @Override
  public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
    // Returning true tells the layout a load has started; false ends it. Example: c_page 2 and
    // total_pages 2 gives the toast and false.
    if (c_page < total_pages) {
      c_page++;
      getMediaRecordData(false);
      return true;
    }
    // 没数据啦
    Toast.makeText(MediaRecordActivity.this, "没有更多数据", Toast.LENGTH_SHORT).show();
    return false;
  }

  class MediaRecordAdapter extends BaseAdapter {
    private ArrayList<MediaRecordInfo> mediaRecords;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Shared by all getView calls and overwritten on each one.
     */
    private viewHolder holder;

    public MediaRecordAdapter(Context context, ArrayList<MediaRecordInfo> mediaRecords) {
      this.context = context;
      this.mediaRecords = mediaRecords;
      inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return mediaRecords.size();
    }

    @Override
    public MediaRecordInfo getItem(int i) {
      return mediaRecords.get(i);
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
      // A recycled row replaces this holder with the one stored in its tag, so the findViewById
      // lookups run only for new rows.
      holder = new viewHolder();
      MediaRecordInfo info = getItem(i);
      if (view == null) {
        view = inflater.inflate(R.layout.activity_media_record_item, viewGroup, false);
        holder.treat_date = (TextView) view.findViewById(R.id.media_record_item_treat_date);
        holder.treat_type = (TextView) view.findViewById(R.id.media_record_item_treat_type);
        holder.doctor_name = (TextView) view.findViewById(R.id.media_record_item_doctor_name);
        holder.disease = (TextView) view.findViewById(R.id.media_record_item_disease);
        holder.hospital_name = (TextView) view.findViewById(R.id.media_record_item_hospital_name);
        view.setTag(holder);
      } else {
        holder = (viewHolder) view.getTag();
      }
      holder.treat_date.setText(info.treat_date);
      // Type 1 is shown as outpatient and any other value as inpatient.
      if (info.treat_type == 1) {
        holder.treat_type.setText("门诊");
      } else {
        holder.treat_type.setText("住院");
      }
      // The doctor's name is followed by doctor_zc in parentheses; string concatenation prints a
      // null field as "null".
      holder.doctor_name.setText(info.doctor_name + "(" + info.doctor_zc + ")");
      holder.disease.setText(info.disease);
      holder.hospital_name.setText(info.hospital_name);

      return view;
    }

    public class viewHolder {
      public TextView treat_date;
      public TextView treat_type;
      public TextView doctor_name;
      public TextView disease;
      public TextView hospital_name;
    }
  }

    /**
     * 数据返回实体类
     */
      public class MediaRecordInfo implements HttpRequestResult.DataCheck {
        public String treat_no;
        public String treat_date;
        public int treat_type;
        public String doctor_name;
        public String doctor_zc;
        public String disease;
        public String hospital_name;
        public String hospital_code;

        @Override
        public boolean checkValidity() {
          return false;
        }
      }

      /**
       * Created with the no-argument constructor while the activity is built, so messages run on
       * that thread's looper; it shows the empty text even when rows are still listed.
       */
      private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          super.handleMessage(msg);
          empty_text.setVisibility(View.VISIBLE);
          empty_progress.setVisibility(View.GONE);
          String errorMsg = (String) msg.obj;
          // Confirming only cancels the dialog; the list stays as it is until the next pull.
          new SweetAlertDialog(MediaRecordActivity.this, SweetAlertDialog.ERROR_TYPE)
              .setContentText(errorMsg)
              .setConfirmText("确认")
              .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                  sweetAlertDialog.cancel();
                }
              })
              .show();
        }
      };

}
