/*
 * Shows a searchable, paged list of treatment item prices for one hospital, with an optional
 * category filter. Startup, submitting or closing the search, picking a category, choosing another
 * hospital and pulling down all go through getFirstTreatPriceData, which empties the list, resets
 * c_page to 1 and asks for page one. Loading more goes through getTreatPriceData, which asks for
 * page c_page and appends the rows. Both requests read the shared fields search, type_code and
 * hos_code. Both update total_pages and fill infos, which the adapter displays directly. Failures
 * are posted to errorHandler, which shows an error dialog and the empty-list text.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.refresh.BGANormalRefreshViewHolder;
import com.valdavel.doctorQH.refresh.BGARefreshLayout;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Acts as the BGARefreshLayout delegate, so the layout calls back here for pull-down refresh and
 * for load-more.
 */
public class TreatPriceActivity extends BaseAppCompatActivity implements BGARefreshLayout.BGARefreshLayoutDelegate {
    private SharedPreferences prefs;
    private String identy_id;
    private ListView listView;
    private BGARefreshLayout refreshLayout;
    private String hos_code;
    private String hos_name;
    private TextView title;
    /**
     * The adapter holds this same list object, so every change to it must be followed by
     * adapter.notifyDataSetChanged().
     */
    private ArrayList<TreatPriceInfo> infos;
    private TreatPriceInfoAdapter adapter;
    /**
     * Holds the trimmed query text and is updated on every keystroke, so refresh and load-more use
     * whatever is typed even if it was never submitted; it is null after the search view is
     * closed.
     */
    private String search;
    private ProgressBar empty_progress;
    private TextView empty_text;
    private View empty_view;

    /**
     * Selected category code; when null or empty it is left out of the request, which means all
     * categories.
     */
    private String type_code;

    private SearchView searchView;
    private PopupMenu popup;
    /**
     * Categories from the S_07015 request; the popup item with id i+1 maps to types.get(i), and id
     * 0 is the all-categories entry.
     */
    private ArrayList<DrugPriceActivity.TypeItem> types;
    private ImageButton title_confirm;
    private InputMethodManager imm;
    private String token;
    /**
     * 当前页码数
     */
    private int c_page = 1;
    /**
     * Page count from the last successful response, compared with c_page to decide whether
     * load-more may run.
     */
    private int total_pages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treat_price);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setQueryHint("输入诊疗项目");
        // Keeps the search field expanded instead of collapsed to an icon.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                //隐藏键盘
                View focus = getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                // The trimmed text is stored in search, so later refreshes and page loads reuse
                // it.
                search = query.trim();
                empty_progress.setVisibility(View.VISIBLE);
                empty_text.setVisibility(View.GONE);
                getFirstTreatPriceData(search);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only records the text; no request is sent until submit, refresh, a category pick
                // or a hospital change.
                search = newText.trim();
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                //隐藏键盘
                View focus = getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                // A null keyword makes getFirstTreatPriceData leave out search_name, so the
                // unfiltered list is reloaded.
                search = null;
                empty_progress.setVisibility(View.VISIBLE);
                empty_text.setVisibility(View.GONE);
                getFirstTreatPriceData(search);
                return true;
            }
        });

        // These values are read once; a hospital picked later replaces hos_code and hos_name in
        // memory only and does not write them back here.
        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        identy_id = prefs.getString("identyId", null);
        hos_code = prefs.getString("hospital_code", null);
        hos_name = prefs.getString("hospital_name", null);
        token = prefs.getString("token", null);
        // Must run after hos_name is read, because it puts hos_name into the title.
        initActionBar();

        empty_view = findViewById(android.R.id.empty);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        // The progress bar shows in the empty view until the first response arrives; the list
        // shows the empty view whenever infos is empty.
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.choose_list_left);
        listView.setEmptyView(empty_view);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.swipe_container);
        BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(this, true);
        refreshViewHolder.setLoadingMoreText("正在加载更多...");
        refreshLayout.setRefreshViewHolder(refreshViewHolder);
        refreshLayout.setDelegate(this);
        infos = new ArrayList<>();
        adapter = new TreatPriceInfoAdapter(TreatPriceActivity.this, infos);
        listView.setAdapter(adapter);
        // The first load has no keyword, and type_code is still null, so no category filter is
        // applied.
        getFirstTreatPriceData(null);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater mInflater = getLayoutInflater();

        View mCustomView = mInflater.inflate(R.layout.layout_title_back_menu, null);
        actionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // After setCustomView the custom view sits inside the Toolbar; clearing the content insets
        // lets it span the full width.
        Toolbar parent = (Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        title = (TextView) mCustomView.findViewById(R.id.title_text);
        title.setText(hos_name);
        title.setEnabled(false);

        title_confirm = (ImageButton) mCustomView.findViewById(R.id.title_confirm);
    }


    @Override
    public void onResume() {
        super.onResume();
        // 让SearchView失去焦点
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.clearFocus();
    }

    public void onSelectEvent(View v) {
        // Opens the hospital chooser with request code 1; onActivityResult handles the reply.
        Intent hos = new Intent(this, ChooseHospitalActivity.class);
        hos.putExtra("startActivityForResult", true);
        startActivityForResult(hos, 1);
        overridePendingTransition(0, 0);
    }

    /**
     * On the first call it builds the popup and starts the category request, and getType shows the
     * menu once that request ends. Later calls only show the menu that already exists, so
     * categories are fetched once per activity instance.
     */
    public void onConfirmEvent(View v) {
        if (popup == null) {
            types = new ArrayList<>();
            popup = new PopupMenu(this, title_confirm, Gravity.BOTTOM);
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    // Ids above 0 are shifted by one into the types list; for example the item
                    // with id 3 selects types.get(2).
                    if (id != 0) {
                        DrugPriceActivity.TypeItem typeItem = types.get(id - 1);
                        type_code = typeItem.type_code;
                    } else {
                        type_code = null;
                    }
                    // A category change reloads page one and keeps the current search text.
                    getFirstTreatPriceData(search);
                    return true;
                }
            });
            // The all-categories entry has id 0, so picking it clears type_code.
            popup.getMenu().add(Menu.FIRST, 0, 0, "全部分类");
            getType();
        } else {
            popup.show();
        }
    }

    public void onCancelEvent(View v) {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Posts S_07015 with a 20000 ms timeout for the hospital's categories; every outcome,
     * including errors and empty data, ends by showing the popup.
     */
    private void getType() {
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("hos_code", hos_code);
        json.addProperty("token", token);
        httpRequest("http://app.example:8088/rmc/mobile/web", json, "S_07015", 20000, new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void onReturnString(String result) {
                Gson gson = new Gson();
                HttpRequestResult<DrugPriceActivity.TypeItem> result1 = gson.fromJson(result, new TypeToken<HttpRequestResult<DrugPriceActivity.TypeItem>>() {
                }.getType());
                if (result1 != null) {
                    if (result1.result == 1) {
                        if (result1.data_list != null && result1.data_list.size() > 0) {
                            types.addAll(result1.data_list);
                            for (int i = 0; i < types.size(); i++) {
                                DrugPriceActivity.TypeItem item = types.get(i);
                                // Menu ids run from 1 to types.size(), matching the id - 1 lookup
                                // in the click listener.
                                popup.getMenu().add(Menu.FIRST, i + 1, 0, item.type_name);
                            }
                            popup.show();
                        } else {
                            //后台无数据则只显示全部分类
                            popup.show();
                        }
                    } else {
                        //发生错误仍然显示菜单
                        popup.show();
                    }
                } else {
                    //无数据则只显示全部分类
                    popup.show();
                }
            }

            @Override
            public void error(Object error) {
                //发生错误仍然显示菜单
                popup.show();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, from onSelectEvent, is handled; a cancelled chooser leaves the
        // hospital unchanged.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                hos_name = data.getStringExtra("hospital_name");
                hos_code = data.getStringExtra("hospital_code");
                title.setText(hos_name);
                // The new hospital is shown with the current search and category filter.
                getFirstTreatPriceData(search);
            }
        }
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        // Both empty-view widgets are hidden because the refresh layout shows its own pull-down
        // indicator.
        empty_progress.setVisibility(View.GONE);
        empty_text.setVisibility(View.GONE);
        getFirstTreatPriceData(search);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        // The comparison uses c_page before it is incremented; for example with c_page 1 and
        // total_pages 3 the test 1 < 3 passes and page 2 is requested. Returning false tells the
        // layout not to start loading.
        if (c_page++ < total_pages) {
            getTreatPriceData(search);
            return true;
        } else {
            Toast.makeText(this, "没有更多数据", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Sends the same fields as the first-page request but keeps the current c_page, and appends
     * the returned rows to the list.
     */
    private void getTreatPriceData(String keyword) {
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("hos_code", hos_code);
        json.addProperty("identy_id", identy_id);
        // Only null is skipped here, while getFirstTreatPriceData also skips an empty keyword.
        if (keyword != null)
            json.addProperty("search_name", keyword);
        if (!TextUtils.isEmpty(type_code)) {
            json.addProperty("type_code", type_code);
        }
        json.addProperty("c_page", c_page);
        json.addProperty("token", token);
        httpRequest("http://app.example:8088/rmc/mobile/web", json, "S_07014", new HttpRequestCallBack() {
            @Override
            public void beforeRequest() {

            }

            @Override
            public boolean afterRequest() {
                // Ends the load-more indicator once the request has finished.
                refreshLayout.endLoadingMore();
                return false;
            }

            @Override
            public void error(Object error) {
                // Steps the page back so the next load-more asks for the same page again; for
                // example a failed page 2 sets c_page back to 1, and the next attempt requests 2.
                c_page--;
                Message message = new Message();
                message.what = 1;
                message.obj = error;
                errorHandler.sendMessage(message);
            }

            @Override
            public void onReturnString(String result) {
                HttpRequestResult<TreatPriceInfo> result1 = gson.fromJson(result, new TypeToken<HttpRequestResult<TreatPriceInfo>>() {
                }.getType());
                if (result1 != null) {
                    if (result1.result == 1) {
                        // Each page response refreshes total_pages, so the load-more limit follows
                        // the latest figure from the server.
                        total_pages = result1.total_pages;
                        if (c_page < total_pages) {
                            Toast.makeText(TreatPriceActivity.this, "加载完成,还可加载更多数据", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(TreatPriceActivity.this, "加载完成", Toast.LENGTH_SHORT).show();
                        }
                        if (result1.data_list != null && result1.data_list.size() > 0) {
                            // Rows are appended, never replaced, so earlier pages stay in the
                            // list.
                            infos.addAll(result1.data_list);
                            adapter.notifyDataSetChanged();
                        } else {
                            empty_text.setVisibility(View.VISIBLE);
                            empty_progress.setVisibility(View.GONE);
                        }
                    } else {
                        // A result code other than 1 goes through error(), so c_page is also
                        // stepped back. A blank server message is replaced by a fixed text.
                        error(TextUtils.isEmpty(result1.message) ? "失败" : result1.message);
                    }
                } else {
                    empty_text.setVisibility(View.VISIBLE);
                    empty_progress.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Empties the list right away so old rows vanish while the request runs. Then it resets c_page
     * to 1 and posts the form fields bs_code and reqData through Ion with a 20000 ms timeout. The
     * reply is read into the private Result class.
     */
    private void getFirstTreatPriceData(String keyword) {
        infos.clear();
        adapter.notifyDataSetChanged();
        JsonObject json = DoctorUtil.getHttpDefaultJsonParam(this);
        json.addProperty("hos_code", hos_code);
        json.addProperty("identy_id", identy_id);
        if (!TextUtils.isEmpty(keyword))
            json.addProperty("search_name", keyword);
        if (!TextUtils.isEmpty(type_code)) {
            json.addProperty("type_code", type_code);
        }
        // Resetting here means the first load-more after a new search asks for page 2.
        c_page = 1;
        json.addProperty("c_page", c_page);
        json.addProperty("token", token);
        Ion.with(this)
                .load("http://app.example:8088/rmc/mobile/web")
                .setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                .setHeader("Accept", "application/json")
                .setTimeout(20000)
                .setBodyParameter("bs_code", "S_07014")
                .setBodyParameter("reqData", json.toString())
                .asInputStream()
                .setCallback(new FutureCallback<InputStream>() {
                    @Override
                    public void onCompleted(Exception e, InputStream result) {
                        // Runs on every completion, success or failure, so the pull-down indicator
                        // always stops.
                        refreshLayout.endRefreshing();
                        // A transport error only posts the network message; the parsing below
                        // still runs if a stream came back.
                        if (e != null) {
                            Message message = new Message();
                            message.what = 1;
                            message.obj = "网络异常,请检查网络设置!";
                            errorHandler.sendMessage(message);
                        }
                        if (result != null) {
                            Gson g = new Gson();
                            try {
                                // streamToString can throw IOException and malformed JSON throws
                                // JsonSyntaxException; each is caught below and shown as its own
                                // message.
                                Result result1 = g.fromJson(DoctorUtil.streamToString(result), Result.class);
                                if (result1 != null) {
                                    if (result1.result == 1) {
                                        total_pages = result1.total_pages;
                                        if (c_page < total_pages) {
                                            Toast.makeText(TreatPriceActivity.this, "加载完成,还可加载更多数据", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(TreatPriceActivity.this, "加载完成", Toast.LENGTH_SHORT).show();
                                        }
                                        if (result1.data_list != null && result1.data_list.size() > 0) {
                                            // Clearing again makes the list hold only this
                                            // response's rows, whatever was added while the
                                            // request was in flight.
                                            infos.clear();
                                            infos.addAll(result1.data_list);
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            empty_text.setVisibility(View.VISIBLE);
                                            empty_progress.setVisibility(View.GONE);
                                        }
                                    } else {
                                        Message message = new Message();
                                        // The server's result code goes into what, but
                                        // errorHandler reads only obj.
                                        message.what = result1.result;
                                        message.obj = TextUtils.isEmpty(result1.message) ? "失败" : result1.message;
                                        errorHandler.sendMessage(message);
                                    }
                                } else {
                                    empty_text.setVisibility(View.VISIBLE);
                                    empty_progress.setVisibility(View.GONE);
                                }
                            } catch (JsonSyntaxException e1) {
                                Message message = new Message();
                                message.what = 1;
                                message.obj = "后台数据解析异常";
                                errorHandler.sendMessage(message);
                            } catch (IOException e2) {
                                Message message = new Message();
                                message.what = 1;
                                message.obj = "后台数据IO异常";
                                errorHandler.sendMessage(message);
                            }
                        }
                    }
                });
    }

    /**
     * A Handler made without a Looper binds to the thread that creates it; the activity is built
     * on the main thread, so messages are handled there and may touch views. It expects obj to be
     * a String.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message = (String) msg.obj;
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            // Each message opens a new error dialog that closes on confirm.
            new SweetAlertDialog(TreatPriceActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(message)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    })
                    .show();
        }
    };

    /**
     * Draws each price row and alternates row backgrounds by position.
     */
    class TreatPriceInfoAdapter extends BaseAdapter {
        private final static int TYPE_1 = 0;
        private final static int TYPE_2 = 1;
        private Context c;
        private LayoutInflater inflater;
        private ArrayList<TreatPriceInfo> priceInfos;
        private viewHolder holder;

        public TreatPriceInfoAdapter(Context context, ArrayList<TreatPriceInfo> priceInfos) {
            this.c = context;
            this.priceInfos = priceInfos;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return priceInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return priceInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Even positions use the first type and odd positions the second; for example position
            // 0 is white and position 3 is grey.
            if (position % 2 == 0) {
                return TYPE_1;
            } else {
                return TYPE_2;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            holder = new viewHolder();
            TreatPriceInfo info = (TreatPriceInfo) getItem(position);
            // Views are inflated only when none is recycled; a recycled view brings back its
            // holder from the tag, so findViewById runs once per view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.treat_price_item, parent, false);
                holder.item_name = (TextView) convertView.findViewById(R.id.treat_price_name);
                holder.price = (TextView) convertView.findViewById(R.id.treat_price_number);
                holder.Unit = (TextView) convertView.findViewById(R.id.treat_price_unit);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }

            if (getItemViewType(position) == TYPE_1) {
                convertView.setBackgroundColor(c.getResources().getColor(R.color.white));
            } else {
                convertView.setBackgroundColor(c.getResources().getColor(R.color.grey_btn_bg));
            }

            // The spec is appended in parentheses only when present; for example item_name "X"
            // with spec "10ml" shows as "X(10ml)".
            holder.item_name.setText(info.item_name + (TextUtils.isEmpty(info.spec) ? "" : "(" + info.spec + ")"));
            // Price is a float, so Java's float formatting applies; for example 12.5f shows as
            // "¥12.5" and 3f as "¥3.0".
            holder.price.setText("¥" + info.price);
            holder.Unit.setText("单位: " + info.unit);

            return convertView;
        }

        public class viewHolder {
            public TextView item_name, price, Unit;
        }
    }

    /**
     * Gson target for the first-page reply; fields are filled by matching JSON names.
     */
    private class Result {
        int result;
        int c_page;
        int total_pages;
        String message;
        ArrayList<TreatPriceInfo> data_list;
    }

    /**
     * One price row, filled by Gson from data_list entries by field name.
     */
    public class TreatPriceInfo implements HttpRequestResult.DataCheck {
        public String unit;
        public String spec;
        public float price;
        public String item_name;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }
}
