/*
 * Shows a list of sample doctors under a search header and, when the chat connection is up and a
 * tapped doctor is marked online, opens a bottom popup to choose video, audio or text
 * consultation. onCreate builds the action bar, the search box and the adapter, fills the shared
 * doctors list from initData, and asks ClientManager to connect when it reports no connection.
 * Submitting or closing the search both lead to queryDoctors with the stored keyword. The chosen
 * doctor and the stored user name reach the next activity as intent extras, and onDestroy releases
 * the client manager.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.manager.ClientManager;
import com.valdavel.doctorQH.model.RomateClinicDoctor;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

/**
 * ClassName: {@link RomateClinicMainActivity}
 * <p>
 * 在线会诊主页面，显示在线会诊医生列表，点击在线医生可选择问诊方式
 */
public class RomateClinicMainActivity extends BaseAppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * ListView Adapter
     */
    private RomateClinicMainAdapter adapter;

    /**
     * 显示在线会医医生列表
     */
    private ListView listView;

    /**
     * 显示在线会医医生提供查询功能的Header
     */
    private View headerView;

    /**
     * 用于在线会医医生查询功能
     */
    private SearchView searchView;

    /**
     * 输入在线会医医生查询参数
     */
    private String search;

    /**
     * 在线会医医生列表
     */
    private List<RomateClinicDoctor> doctors;

    /**
     * 列表为空时的提示View，里面有一个ProgressBar和TextView
     */
    private View empty_view;

    /**
     * 显示加载数据的状态，如加载中、加载结果（提示信息）
     */
    private TextView empty_text;

    /**
     * 显示加载数据的进度
     */
    private ProgressBar empty_progress;

    /**
     * 当前Activity的Context
     */
    private Context mContext;

    /**
     * 处理查询在线会医医生请求失败的 Handler，显示错误提示
     */
    private Handler errorHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // msg.obj must be a String; it becomes the dialog's content text, and any other type
            // throws ClassCastException here.
            String message = (String) msg.obj;

            // Swaps the loading spinner for the status text so the empty area stops showing
            // progress once a request has failed.
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);

            new SweetAlertDialog(RomateClinicMainActivity.this, SweetAlertDialog.ERROR_TYPE).setContentText(message).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            }).show();
        }
    };

    /**
     * 用于隐藏软键盘
     */
    private InputMethodManager imm;

    /**
     * Obtained in onCreate and released and set to null in onDestroy, so onItemClick relies on it
     * only while the activity is alive.
     */
    private ClientManager clientManager;

    /**
     * SharedPreferences
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ClientManager.getInstance();

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mContext = this;

        setContentView(R.layout.activity_romate_clinic_main);

        initActionBar();

        // Private preferences file; the only entry read is "user_name", when a chat activity is
        // started.
        prefs = getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);

        // Its text and progress views are toggled by the search listeners and by errorHandler.
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);

        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);

        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        // The header takes list position 0, which is why onItemClick subtracts one before indexing
        // doctors.
        headerView = LayoutInflater.from(this).inflate(R.layout.activity_romate_clinic_main_list_header, null);
        listView.addHeaderView(headerView);

        searchView = (SearchView) headerView.findViewById(R.id.search_view);
        searchView.setQueryHint("输入姓名查找医生");
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {

                // The focused view supplies the window token needed to hide the keyboard; with
                // nothing focused the keyboard is left as it is.
                View view = getCurrentFocus();

                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                empty_progress.setVisibility(View.VISIBLE);
                empty_text.setVisibility(View.GONE);

                // Uses the field rather than the argument s; onQueryTextChange has already stored
                // the trimmed text, so typing " ab " and submitting queries "ab".
                queryDoctors(search);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                search = s.trim();

                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {

                View view = getCurrentFocus();

                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Closing the search clears the keyword, and the query then runs with null.
                search = null;

                empty_progress.setVisibility(View.VISIBLE);
                empty_text.setVisibility(View.GONE);

                queryDoctors(search);

                return true;
            }
        });

        // One list object shared with the adapter, which keeps the reference rather than copying
        // it, so adapter rows and onItemClick indexes stay in step.
        doctors = new ArrayList<RomateClinicDoctor>();

        doctors.addAll(initData());

        adapter = new RomateClinicMainAdapter(RomateClinicMainActivity.this, doctors);

        listView.setAdapter(adapter);

        clientManager = ClientManager.getInstance();

        // connectServer is called only when isConnected reports false.
        if (!clientManager.isConnected()) {
            clientManager.connectServer();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Clearing focus on resume keeps the expanded search field from taking focus and raising
        // the keyboard when the screen returns.
        searchView.setFocusable(false);
        searchView.setIconified(false);
        searchView.clearFocus();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (clientManager != null) {

            // Releases the manager set up in onCreate and drops the reference so it is not used
            // after the activity is gone.
            clientManager.release();

            clientManager = null;
        }
    }

    /**
     * ① getSupportActionBar()方法返回一个ActionBar对象
     * ② bar.setDisplay方法设置显示自定义ActionBar
     * ③ 使用ActionBar.LayoutParams
     * ④ 设置Toolbar内部padding为0
     */
    private void initActionBar() {

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View view = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // After setCustomView the custom view's parent is the support Toolbar; zeroing its content
        // insets lets the title bar span the full width instead of starting after the default left
        // inset.
        Toolbar parent =(Toolbar) view.getParent();
        parent.setContentInsetsAbsolute(0,0);
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        titleText.setText("在线会诊");
    }
    /***************************************************************************************************
     * 在线会医主页面标题标题区域点击监控方法                                                                  *
     ***************************************************************************************************/

    /**
     * 取消或者关闭事件
     *
     * @param v 取消或者关闭事件触发View对象
     */

    public void onCancelEvent(View v) {

        finish();
        // Passing 0,0 turns off the exit animation so the screen closes at once.
        overridePendingTransition(0,0);
    }

    /***************************************************************************************************
     * 在线会医主页面ListView被点击时调用方法                                                                *
     ***************************************************************************************************/

    /**
     * ListView被点击时调用 当聊天服务已连接并且被点击的医生在线时，弹出音频问诊、视频会诊和图文就诊的选择菜单，
     * 否则提示用户
     *
     * @param parent AdapterView的实例
     * @param view 被选中的View
     * @param position 被选中的View的下标
     * @param id 被选中的View的id
     */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        /* 点击的是列表Header，没有对应的医生 */
        if (position < listView.getHeaderViewsCount()) {
            // Header rows carry no doctor, so taps on the search header are ignored.
            return;
        }

        if (clientManager.isConnected()) {

            // With one header, list position p maps to doctors index p - 1; tapping position 3
            // opens the doctor at index 2.
            RomateClinicDoctor doctor = doctors.get(position - 1);

            // Only "1" counts as online, matching the online label in bindView; null or any other
            // value shows the offline toast.
            if (doctor != null && doctor.onLine != null && doctor.onLine.equals("1")) {
                // showAtLocation needs a view for the window token: the list (in touch mode nothing
                // has focus).
                showClinicMenu(listView, doctor);
            } else {
                Toast.makeText(this, "医生不在线，请稍后重试！", Toast.LENGTH_LONG).show();
            }
        } else {
            // Connection state is checked before the doctor's status, so when disconnected this
            // toast shows even for online doctors.
            Toast.makeText(this, "聊天服务尚未连接，请稍后重试！", Toast.LENGTH_LONG).show();
        }
    }

    /***************************************************************************************************
     * 在线会医主页面ListView数据源相关方法                                                                *
     ***************************************************************************************************/

    /**
     * ListView适配器 使用基本的BaseAdapter作为在线会医主页面Activity的ListView适配器，完成ListView 数据到
     * ListView滚动列表视图的适配
     */

    private class RomateClinicMainAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context mContext;
        private List<RomateClinicDoctor> data;

        public RomateClinicMainAdapter(Context mContext, List<RomateClinicDoctor> data) {

            this.mContext = mContext;
            inflater = LayoutInflater.from(mContext);

            setData(data);
        }

        /**
         * 设置适配器数据源
         *
         * @param data 与ListView对应的数据源
         */

        public void setData(List<RomateClinicDoctor> data) {

            // A null list becomes an empty one, so getCount returns 0 instead of throwing.
            this.data = data == null ? new ArrayList<RomateClinicDoctor>() : data;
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

            // A recycled row is reused when ListView offers one, and a new row is inflated only
            // when none exists, so bindView writes each field on every call.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.activity_romate_clinic_main_list_item, null);
            }

            bindView(convertView, position);

            return convertView;
        }

        /**
         * 绑定视图和数据
         */

        private void bindView(View convertView, int position) {

            RomateClinicDoctor doctor = data.get(position);

            if (doctor != null && convertView != null) {

                ImageView photo = (ImageView) convertView.findViewById(R.id.doctor_photo);

                // The picture is chosen in order: a remote avatar URL loads through Ion with a
                // 12000 ms timeout (1000 * 12), showing the default photo while loading and on
                // error; otherwise avatarId is used unless it is -1; otherwise the default photo.
                if (doctor.avatar != null) {
                    Ion.with(mContext).load(doctor.avatar).setHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8").setTimeout(1000 * 12).withBitmap()
                            .placeholder(R.drawable.doctor_photo).error(R.drawable.doctor_photo).intoImageView(photo);
                } else if (doctor.avatarId != -1) {
                    photo.setImageResource(doctor.avatarId);
                } else {
                    photo.setImageResource(R.drawable.doctor_photo);
                }

                TextView name = (TextView) convertView.findViewById(R.id.name);
                name.setText(doctor.name == null ? "" : doctor.name);

                TextView onLine = (TextView) convertView.findViewById(R.id.on_line);

                // "1" shows the blue online badge, any other non-null value the gray offline
                // badge, and null hides the badge.
                if (doctor.onLine != null) {

                    /* 不同的情况下显示不同的背景样式 */
                    if (doctor.onLine.equals("1")) {

                        onLine.setBackgroundResource(R.drawable.romate_clinic_doctor_online_bg);
                        onLine.setTextColor(getResources().getColor(R.color.blue));
                        onLine.setText("在线");
                    } else {

                        onLine.setBackgroundResource(R.drawable.romate_clinic_doctor_offline_bg);
                        onLine.setTextColor(getResources().getColor(R.color.light_gray));
                        onLine.setText("离线");
                    }
                } else {
                    onLine.setVisibility(View.GONE);
                }

                TextView doctorId = (TextView) convertView.findViewById(R.id.user_id);
                doctorId.setText(doctor.doctorId == null ? "" : doctor.doctorId);

                TextView title = (TextView) convertView.findViewById(R.id.title);
                // Title and department are joined by two spaces, and a missing part becomes an
                // empty string, so a doctor with only a title still shows it.
                title.setText((doctor.title == null ? "" : doctor.title) + "  " + (doctor.title2 == null ? "" : doctor.title2));

                TextView hosName = (TextView) convertView.findViewById(R.id.hos_name);
                hosName.setText(doctor.hosName == null ? "" : doctor.hosName);

                TextView description = (TextView) convertView.findViewById(R.id.description);
                description.setText(doctor.description == null ? "" : doctor.description);
            }
        }
    }

    /**
     * 模拟在线会诊医生数据所用的静态文本
     */

    String names[] = {"赵文彬", "周明远", "秋梨膏", "林宥嘉", "李双江"};
    /**
     * Pools sampled by initData; each field picks one entry at random.
     */
    String titles[] = {"主治医师", "主任医师", "副主任医师", "实习医师"};
    String title2s[] = {"普外科", "神经", "心内科", "骨科", "儿科"};
    String hosNames[] = {"宜宾市第二人民医院", "资阳市第一人民医院", "北京市军区医院"};
    String des[] = {"这里DIVCSS5可以告诉大家，一般最外层的DIV盒子，或不确定内容（子级）占用多高时，此时对此父级DIV不需要设置height:auto，因为默认情况下普通标签比如（div、span、h1、p、h2等标签）默认高度值都是自适应（auto）。所以无需设置高度。",
            "一般情况下最外层、大盒子、不知道内容多少而无法确定高度的此类对应样式都不需要设置高度，因为设置后，如果内容多了，会溢出、内容少了预留空白就多了。", "一般较小的局部布局，需要设置高度固定其结构，此时需要设置具体高度。" +
            "", "有时布局左右结构要想左右结构对齐情况下，需要对DIV设置高度，一般情况下此时避免内容太多超出限制高度需要设置CSS隐藏溢出内容处理。", "在CSS布局中，常常最外层的DIV盒子不能确定具体的height高度值，不确定内容是否可多可少而不能确定" +
            "父级盒子究竟设置多高。此时一般新手喜欢设置个height:auto（高度自适应）样式。"};

    /**
     * 初始化数据，随机生成10条模拟医生数据
     */

    private List<RomateClinicDoctor> initData() {

        List<RomateClinicDoctor> list = new ArrayList<RomateClinicDoctor>();

        // Builds exactly 10 doctors; names may repeat because each pick is independent.
        for (int i = 0; i < 10; i++) {

            RomateClinicDoctor doctor = new RomateClinicDoctor();
            // Math.random() lies in [0,1), so the id is a non-negative int below
            // Integer.MAX_VALUE, written as a decimal string.
            doctor.doctorId = String.valueOf((int) (Math.random() * Integer.MAX_VALUE));
            // Scaling by the array length and truncating yields a valid index, e.g. 0.99 * 5 =
            // 4.95 gives 4, the last name.
            doctor.name = names[(int) ((Math.random() * names.length))];
            doctor.hosName = hosNames[(int) ((Math.random() * hosNames.length))];
            doctor.title = titles[(int) ((Math.random() * titles.length))];
            doctor.title2 = title2s[(int) ((Math.random() * title2s.length))];
            doctor.description = des[(int) ((Math.random() * des.length))];
            // random * 2 + 1 lies in [1,3) and truncates to 1 or 2, so 0.3 gives 1.6, stored as
            // "1" (online), and 0.7 gives 2.4, stored as "2" (offline).
            doctor.onLine = String.valueOf((int) ((Math.random() * 2) + 1));

            list.add(doctor);
        }

        return list;
    }

    /**
     * 按输入内容查询医生
     *
     * @param keyword 查询内容
     */

    private void queryDoctors(String keyword) {

    }

    /***************************************************************************************************
     * 在线会医点击在线医生，选择不同问诊方式调用方法                                                           *
     ***************************************************************************************************/

    /**
     * 显示在线会医问诊方式选择菜单 在线会医患者点击选择的在线会医医生Item后弹出选择问诊方式的菜单，完全自定义Menu布局 里面包含音频会诊、
     * 视频会诊和图文就诊，点击对应问诊方式后跳转到相应的问诊Activity，否则点击菜单外部或者取消的时候菜单消失
     */

    private void showClinicMenu(final View parent, final RomateClinicDoctor doctor) {

        View view = getLayoutInflater().inflate(R.layout.activity_romate_clinic_main_select, null);

        // Full-screen and focusable, so the popup takes input until dismissed; the transparent
        // background lets the inflated layout's own look show through.
        final PopupWindow dialog = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        dialog.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        // One listener serves the three consultation buttons and the popup root; each tap calls
        // the goto method matching the view id, then dismisses the popup.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v.getId() == R.id.vedio_audio) {

                    gotoVedioChatActivity(doctor);
                } else if (v.getId() == R.id.audio) {

                    gotoAudioChatActivity(doctor);
                } else if (v.getId() == R.id.txt) {

                    gotoTextChatActivity(doctor);
                }

                // Runs for every click, including root clicks that match no button id, so tapping
                // outside the buttons just closes the menu.
                dialog.dismiss();
            }
        };

        view.findViewById(R.id.vedio_audio).setOnClickListener(listener);
        view.findViewById(R.id.audio).setOnClickListener(listener);
        view.findViewById(R.id.txt).setOnClickListener(listener);
        view.setOnClickListener(listener);

        // Anchored to the bottom of the window that the given view belongs to.
        dialog.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 音频咨询方式（空实现）
     */

    public void gotoAudioChatActivity(RomateClinicDoctor doctor) {


    }

    /**
     * 视频会诊方式 启动跳转到视频就诊Activity
     */

    public void gotoVedioChatActivity(RomateClinicDoctor doctor) {

        Intent intent = new Intent();
        // The doctor goes in as an extra, so RomateClinicDoctor must be Serializable or Parcelable
        // for putExtra to accept it.
        intent.putExtra("doctor", doctor);
        // When no "user_name" is stored, null is passed.
        intent.putExtra("user_name", prefs.getString("user_name", null));
        intent.setClass(this, RomateVedioChatActivity.class);
        startActivity(intent);
    }

    /**
     * 图文就诊方式 启动跳转到图文就诊Activity
     */

    public void gotoTextChatActivity(RomateClinicDoctor doctor) {

        Intent intent = new Intent();
        intent.putExtra("doctor", doctor);
        // Same extras and keys as the video path, so both chat screens receive the doctor and the
        // stored user name the same way.
        intent.putExtra("user_name", prefs.getString("user_name", null));
        intent.setClass(this, RomateTextChatActivity.class);
        startActivity(intent);
    }
}
