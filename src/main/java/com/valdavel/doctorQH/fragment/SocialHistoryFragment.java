/*
 * Loads a list of money records for the identity, city and token supplied by the hosting
 * SocialActivity and shows them as striped rows. onAttach captures the host, and onCreateView
 * inflates the layout and wires the two horizontal scroll views. onActivityCreated builds the
 * adapter over an empty list, sends request S_10016, and fills that same list from the parsed
 * reply. Because the adapter reads the list by reference, the reply only has to mutate it and call
 * notifyDataSetChanged. The top and bottom scroll views copy each other's offsets so that they
 * move together.
 */
package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.SocialActivity;
import com.valdavel.doctorQH.fragment.base.BaseFragment;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.ScrollViewListener;
import com.valdavel.doctorQH.view.MyListView;
import com.valdavel.doctorQH.view.ObservableScrollView;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class SocialHistoryFragment extends BaseFragment implements ScrollViewListener {

    private MyListView listView = null;
    private SocialHistoryAdapter detailAdapter;
    /**
     * Backing list shared with detailAdapter. It is cleared and refilled in place and never
     * reassigned after onActivityCreated, so the adapter always sees the current rows.
     */
    private ArrayList<SocialHistory> strings;
    private ObservableScrollView scrollView1 = null;
    private ObservableScrollView scrollView2 = null;
    /**
     * Set in onAttach and later cast to SocialActivity, so this fragment only works inside that
     * activity.
     */
    private AppCompatActivity mActivity;
    /**
     * Copied from the host in onActivityCreated and sent as request parameters.
     */
    private String token, city_code, identy_id;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (AppCompatActivity) activity;
    }

    /**
     * One record parsed by Gson from an element of data_list. Fields are filled by matching JSON
     * keys to field names, and a float missing from the reply stays 0, which displays as ¥0.0.
     */
    public class SocialHistory implements HttpRequestResult.DataCheck {
        //个人编号
        String grbh;
        //卡消费金额
        float xfje;
        //总账户支付
        float zhzf;
        //卡消费时间
        String xfsj;
        //卡消费地点
        String xfdd;
        //卡当前余额
        float hkqye;
        //卡划后余额
        float hkhye;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Sets the title of the base class's loading dialog before the query is sent in
        // onActivityCreated.
        loadDialog.setTitleText("正在查询...");
        View mView = inflater.inflate(R.layout.fragment_social_history, null);
        listView = (MyListView) mView.findViewById(R.id.test_report_detail_list);
        scrollView1 = (ObservableScrollView) mView.findViewById(R.id.horizontal_scrollview_top);
        // Both scroll views report to onScrollChanged on this fragment, which keeps them in step.
        scrollView1.setScrollViewListener(this);
        scrollView2 = (ObservableScrollView) mView.findViewById(R.id.horizontal_scrollview_bottom);
        scrollView2.setScrollViewListener(this);
        listView = (MyListView) mView.findViewById(R.id.test_report_detail_list);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The scroll of the top view to its left edge is posted to run 100 ms later on the main
        // thread instead of being called right away.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView1.fullScroll(View.FOCUS_LEFT);
            }
        }, 100);

        // These casts throw ClassCastException if the host is any activity other than
        // SocialActivity.
        identy_id = ((SocialActivity) mActivity).getId();
        city_code = ((SocialActivity) mActivity).getCityCode();
        token = ((SocialActivity) mActivity).getToken();

        // The adapter is attached with an empty list first, so the table shows no rows until the
        // reply arrives.
        strings = new ArrayList<>();
        detailAdapter = new SocialHistoryAdapter(getActivity(), strings);
        listView.setAdapter(detailAdapter);

        // Starts from the app's default JSON parameters and adds the three values read from the
        // host.
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(getActivity());
        jsonObject.addProperty("identy_id", identy_id);
        jsonObject.addProperty("city_code", city_code);
        jsonObject.addProperty("token", token);
        // The service code string picks which query the shared endpoint runs; the hospital
        // fragment sends S_10017 to the same address.
        httpRequest("http://app.doctor-service.example:8088/rmc/mobile/web", jsonObject, "S_10016", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String returnString) {
                // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                // SocialHistory objects for data_list rather than plain maps.
                HttpRequestResult<SocialHistory> httpRequestResult = gson.fromJson(returnString,
                        new TypeToken<HttpRequestResult<SocialHistory>>() {
                        }.getType());
                // A null parse result, as Gson gives for an empty reply, is dropped without any
                // message.
                if (httpRequestResult != null) {
                    if (httpRequestResult.result == 1) {
                        // result 1 marks success. The old rows are cleared first, so a repeated
                        // reply replaces the list instead of appending to it.
                        strings.clear();
                        strings.addAll(httpRequestResult.data_list);
                        detailAdapter.notifyDataSetChanged();
                    } else {
                        // Falls back to a fixed text when message is null or empty.
                        error(TextUtils.isEmpty(httpRequestResult.message) ? "失败" : httpRequestResult.message);
                    }
                }
            }
        });
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Each view copies the other's offset; the identity checks let one listener serve both
        // views.
        if (scrollView == scrollView1) {
            scrollView2.scrollTo(x, y);
        } else if (scrollView == scrollView2) {
            scrollView1.scrollTo(x, y);
        }
    }

    class SocialHistoryAdapter extends BaseAdapter {
        /**
         * Row kinds for even and odd positions, used only to pick the stripe color in getView.
         */
        private static final int TYPE_1 = 0;
        private static final int TYPE_2 = 1;

        public SocialHistoryAdapter(Context c, ArrayList<SocialHistory> testReportDetails) {
            this.c = c;
            this.testReportDetails = testReportDetails;
            inflater = LayoutInflater.from(c);
        }

        private Context c;
        private ArrayList<SocialHistory> testReportDetails;
        private LayoutInflater inflater;
        /**
         * Holder for the row being bound. It is stored as a field and overwritten on every getView
         * call.
         */
        private viewHolder holder;

        @Override
        public int getCount() {
            return testReportDetails.size();
        }

        @Override
        public SocialHistory getItem(int position) {
            return testReportDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the rows carry no stable key.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // For example, position 0 or 2 gives TYPE_1 (grey), and position 1 or 3 gives TYPE_2
            // (white).
            int p = position % 2;
            if (p == 0) {    //偶数
                return TYPE_1;
            } else {    //奇数
                return TYPE_2;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is created on each call but filled only for new views; recycled views
            // take theirs from the tag set when they were inflated.
            holder = new viewHolder();
            SocialHistory communityFood = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.social_history_list_item, parent, false);
                holder.social_history_xfdd = (TextView) convertView.findViewById(R.id.social_history_xfdd);
                holder.social_history_grbh = (TextView) convertView.findViewById(R.id.social_history_grbh);
                holder.social_history_xfsj = (TextView) convertView.findViewById(R.id.social_history_xfsj);
                holder.social_history_xfje = (TextView) convertView.findViewById(R.id.social_history_xfje);
                holder.social_history_hkqye = (TextView) convertView.findViewById(R.id.social_history_hkqye);
                holder.social_history_hkhye = (TextView) convertView.findViewById(R.id.social_history_hkhye);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }

            int type = getItemViewType(position);
            // The color is set on every bind because a recycled view may still carry the other
            // stripe color.
            switch (type) {
                case TYPE_2:
                    convertView.setBackgroundColor(c.getResources().getColor(R.color.white));
                    break;
                case TYPE_1:    //灰色
                    convertView.setBackgroundColor(c.getResources().getColor(R.color.grey_btn_bg));
                    break;
                default:
                    break;
            }
            holder.social_history_xfdd.setText(communityFood.xfdd);
            holder.social_history_grbh.setText(communityFood.grbh);
            holder.social_history_xfsj.setText(communityFood.xfsj);
            // Amounts go through String.valueOf on a float, so 12.5 shows as ¥12.5 and 3 as ¥3.0,
            // with no fixed number of decimals.
            holder.social_history_xfje.setText("¥" + String.valueOf(communityFood.xfje));
            holder.social_history_hkqye.setText("¥" + String.valueOf(communityFood.hkqye));
            holder.social_history_hkhye.setText("¥" + String.valueOf(communityFood.hkhye));

            return convertView;

        }

        /**
         * Caches the six TextViews of one row so that findViewById runs only once per inflated
         * view.
         */
        public class viewHolder {
            public TextView social_history_xfdd;
            public TextView social_history_grbh;
            public TextView social_history_xfsj;
            public TextView social_history_xfje;
            public TextView social_history_hkqye;
            public TextView social_history_hkhye;
        }
    }
}
