/*
 * Loads a list of money records for the identity, city and token supplied by the hosting
 * SocialActivity and shows them as striped rows. The flow matches the history fragment: onAttach
 * captures the host, and onCreateView wires the layout and the two horizontal scroll views.
 * onActivityCreated attaches an adapter over an empty list, then sends request S_10017 and refills
 * that same list in place from the reply. The top and bottom scroll views mirror each other's
 * offsets. Each row shows three text fields and three amounts prefixed with ¥.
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

public class SocialHospitalFragment extends BaseFragment implements ScrollViewListener {

    private MyListView listView = null;
    private SocialHospitalAdapter detailAdapter;
    /**
     * Shared by reference with detailAdapter, so clearing and refilling it in place, followed by
     * notifyDataSetChanged, is what updates the rows.
     */
    private ArrayList<SocialHospital> strings;
    private ObservableScrollView scrollView1 = null;
    private ObservableScrollView scrollView2 = null;
    /**
     * Captured in onAttach and cast to SocialActivity in onActivityCreated, so any other host
     * fails with ClassCastException.
     */
    private AppCompatActivity mActivity;
    /**
     * Taken from the host once per onActivityCreated and added to the request body.
     */
    private String token, city_code, identy_id;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (AppCompatActivity) activity;
    }

    /**
     * Gson fills one instance for each element of data_list by matching JSON keys to these field
     * names. A float key missing from the reply leaves the value at 0, shown as ¥0.0.
     */
    public class SocialHospital implements HttpRequestResult.DataCheck {
        //医疗机构名称
        String yljgmc;
        //入院时间
        String rysj;
        //出院时间
        String cysj;
        //现金支付
        float xjzf;
        //统筹支付
        float tczf;
        //总费用
        float zfy;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Titles the base class's loading dialog before the query is sent in onActivityCreated.
        loadDialog.setTitleText("正在查询...");
        View mView = inflater.inflate(R.layout.fragment_social_hospital, null);
        listView = (MyListView) mView.findViewById(R.id.test_report_detail_list);
        scrollView1 = (ObservableScrollView) mView.findViewById(R.id.horizontal_scrollview_top);
        // Both scroll views call back into onScrollChanged here, which copies each one's offset to
        // the other.
        scrollView1.setScrollViewListener(this);
        scrollView2 = (ObservableScrollView) mView.findViewById(R.id.horizontal_scrollview_bottom);
        scrollView2.setScrollViewListener(this);
        listView = (MyListView) mView.findViewById(R.id.test_report_detail_list);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scrolling the top view to its left edge is deferred 100 ms through a main thread Handler
        // rather than done at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView1.fullScroll(View.FOCUS_LEFT);
            }
        }, 100);
        // All three values come from the host SocialActivity and are read once per
        // onActivityCreated.
        identy_id = ((SocialActivity) mActivity).getId();
        city_code = ((SocialActivity) mActivity).getCityCode();
        token = ((SocialActivity) mActivity).getToken();

        // The list starts empty and is bound before the request, so the table is blank until a
        // successful reply arrives.
        strings = new ArrayList<>();
        detailAdapter = new SocialHospitalAdapter(getActivity(), strings);
        listView.setAdapter(detailAdapter);

        // The app's default JSON parameters are extended with the three host values.
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(getActivity());
        jsonObject.addProperty("identy_id", identy_id);
        jsonObject.addProperty("city_code", city_code);
        jsonObject.addProperty("token", token);
        // S_10017 selects this query on the same endpoint that the history fragment calls with
        // S_10016.
        httpRequest("http://app.doctor-service.example:8088/rmc/mobile/web", jsonObject, "S_10017", new HttpRequestCallBackSimple(this) {
            @Override
            public void onReturnString(String returnString) {
                // The anonymous TypeToken keeps HttpRequestResult's type argument, so the elements
                // of data_list become SocialHospital objects.
                HttpRequestResult<SocialHospital> httpRequestResult = gson.fromJson(returnString,
                        new TypeToken<HttpRequestResult<SocialHospital>>() {
                        }.getType());
                // When Gson returns null, for example on an empty reply, nothing is shown or
                // changed.
                if (httpRequestResult != null) {
                    if (httpRequestResult.result == 1) {
                        // Clearing before addAll makes each successful reply replace the rows
                        // instead of adding to them.
                        strings.clear();
                        strings.addAll(httpRequestResult.data_list);
                        detailAdapter.notifyDataSetChanged();
                    } else {
                        // Shows the server's message, or a fixed fallback text when that message
                        // is null or empty.
                        error(TextUtils.isEmpty(httpRequestResult.message) ? "失败" : httpRequestResult.message);
                    }
                }
            }
        });
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        // The identity checks route each view's movement to the other, keeping their offsets
        // identical.
        if (scrollView == scrollView1) {
            scrollView2.scrollTo(x, y);
        } else if (scrollView == scrollView2) {
            scrollView1.scrollTo(x, y);
        }
    }

    class SocialHospitalAdapter extends BaseAdapter {
        /**
         * Stripe kinds for even and odd positions, used only inside getView to choose the
         * background.
         */
        private static final int TYPE_1 = 0;
        private static final int TYPE_2 = 1;

        public SocialHospitalAdapter(Context c, ArrayList<SocialHospital> testReportDetails) {
            this.c = c;
            this.testReportDetails = testReportDetails;
            inflater = LayoutInflater.from(c);
        }

        private Context c;
        private ArrayList<SocialHospital> testReportDetails;
        private LayoutInflater inflater;
        /**
         * Overwritten on every getView call and then either filled for a new view or replaced by
         * the holder stored in a recycled view's tag.
         */
        private viewHolder holder;

        @Override
        public int getCount() {
            return testReportDetails.size();
        }

        @Override
        public SocialHospital getItem(int position) {
            return testReportDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is returned as the id because the records have no key of their own.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // For example, position 4 gives p 0 and TYPE_1 (grey), while position 5 gives p 1 and
            // TYPE_2 (white).
            int p = position % 2;
            if (p == 0) {    //偶数
                return TYPE_1;
            } else {    //奇数
                return TYPE_2;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            holder = new viewHolder();
            SocialHospital communityFood = getItem(position);
            // Only newly inflated views look up their TextViews; the holder saved in the tag lets
            // recycled views skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.social_hospital_list_item, parent, false);
                holder.social_hospital_yljgmc = (TextView) convertView.findViewById(R.id.social_hospital_yljgmc);
                holder.social_hospital_rysj = (TextView) convertView.findViewById(R.id.social_hospital_rysj);
                holder.social_hospital_cysj = (TextView) convertView.findViewById(R.id.social_hospital_cysj);
                holder.social_hospital_xjzf = (TextView) convertView.findViewById(R.id.social_hospital_xjzf);
                holder.social_hospital_tczf = (TextView) convertView.findViewById(R.id.social_hospital_tczf);
                holder.social_hospital_zfy = (TextView) convertView.findViewById(R.id.social_hospital_zfy);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }

            int type = getItemViewType(position);
            // The background is reset on every bind, since a recycled row may carry the other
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
            holder.social_hospital_yljgmc.setText(communityFood.yljgmc);
            holder.social_hospital_rysj.setText(communityFood.rysj);
            holder.social_hospital_cysj.setText(communityFood.cysj);
            // String.valueOf on a float prints its shortest form, so 120.5 becomes ¥120.5 and 80
            // becomes ¥80.0.
            holder.social_hospital_xjzf.setText("¥" + String.valueOf(communityFood.xjzf));
            holder.social_hospital_tczf.setText("¥" + String.valueOf(communityFood.tczf));
            holder.social_hospital_zfy.setText("¥" + String.valueOf(communityFood.zfy));

            return convertView;

        }

        /**
         * Holds the six TextViews of one row, attached to that row's view as its tag.
         */
        public class viewHolder {
            public TextView social_hospital_yljgmc;
            public TextView social_hospital_rysj;
            public TextView social_hospital_cysj;
            public TextView social_hospital_xjzf;
            public TextView social_hospital_tczf;
            public TextView social_hospital_zfy;
        }
    }
}
