/*
 * Shows a social-insurance payment table for the identity held by the host SocialActivity. After
 * the view is built, onActivityCreated reads the id, city code and token from the activity and
 * posts them with service code S_10015. The callback parses the reply into SocialPayment rows,
 * which replace the contents of the list shared with SocialPaymentAdapter. Two
 * ObservableScrollViews report to onScrollChanged, which copies each one's offset to the other so
 * the header and body scroll together. The host must be a SocialActivity, and the base class must
 * have created loadDialog before onCreateView runs.
 */
package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

/**
 * 社保缴费
 */
public class SocialPaymentFragment extends BaseFragment implements ScrollViewListener {

    /**
     * Separate from BaseFragment's mActivity of the same name; after onAttach both point at the
     * same host, and this one is typed for the SocialActivity casts below.
     */
    private AppCompatActivity mActivity;
    private String identy_id;
    private String city_code;
    private String token;
    private SocialPaymentAdapter detailAdapter;
    /**
     * The same list instance is handed to the adapter, so changing it here and calling
     * notifyDataSetChanged is how new rows reach the screen.
     */
    private ArrayList<SocialPayment> payments;
    private MyListView listView = null;
    private ObservableScrollView scrollView1 = null;//第一层ScrollView
    private ObservableScrollView scrollView2 = null;//第二层ScrollView

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (AppCompatActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // loadDialog already exists here because BaseFragment.onCreate builds it, and onCreate
        // runs before onCreateView.
        loadDialog.setTitleText("正在查询...");
        View view = inflater.inflate(R.layout.fragment_social_payment,container, false);
        listView = (MyListView) view.findViewById(R.id.test_report_detail_list);
        scrollView1 = (ObservableScrollView) view.findViewById(R.id.horizontal_scrollview_top);//第一层ScrollView
        scrollView1.setScrollViewListener(this);
        scrollView2 = (ObservableScrollView) view.findViewById(R.id.horizontal_scrollview_bottom);//第二层ScrollView
        scrollView2.setScrollViewListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Deferred by 100 ms rather than run at once, and posted to the thread that calls
        // onActivityCreated, so the top scroll view starts at its left edge.
        new Handler().postDelayed(new Runnable() {//将滚动轴滚动到最左
            @Override
            public void run() {
                scrollView1.fullScroll(View.FOCUS_LEFT);
            }
        }, 100);
        // Each cast throws ClassCastException unless the host activity is a SocialActivity.
        identy_id = ((SocialActivity)mActivity).getId();
        city_code = ((SocialActivity)mActivity).getCityCode();
        token = ((SocialActivity)mActivity).getToken();
        payments = new ArrayList<>();
        detailAdapter = new SocialPaymentAdapter(getActivity(), payments);
        listView.setAdapter(detailAdapter);
        JsonObject param = DoctorUtil.getHttpDefaultJsonParam(getActivity());
        param.addProperty("identy_id",identy_id);
        param.addProperty("city_code",city_code);
        param.addProperty("token",token);
        httpRequest(
                "http://app.example:8088/rmc/mobile/web",
                param,
                "S_10015",
                new HttpRequestCallBackSimple(this) {
                    @Override
                    public void onReturnString(String returnString) {
                        // A null result, for example from an empty reply, leaves the list
                        // untouched; a result code of 1 replaces every row, and any other code
                        // shows the server message, or 失败 when the message is empty.
                        HttpRequestResult<SocialPayment> result = gson.fromJson(returnString, new TypeToken<HttpRequestResult<SocialPayment>>(){}.getType());
                        if(result != null){
                            if(result.result == 1){
                                // Clearing first means a repeated reply replaces rows instead of
                                // appending duplicates.
                                payments.clear();
                                payments.addAll(result.data_list);
                                detailAdapter.notifyDataSetChanged();
                            }else {
                                error(TextUtils.isEmpty(result.message)?"失败":result.message);
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Identity checks decide which view moved; the other is scrolled to the same x and y, so
        // the two views keep one horizontal offset.
        if(scrollView==scrollView1){
            scrollView2.scrollTo(x, y);
        }else if(scrollView==scrollView2){
            scrollView1.scrollTo(x, y);
        }
    }
    /**
     * Adapter over the shared payment list; each row is a social_payment_list_item view whose
     * TextViews are cached in a viewHolder stored as the view's tag.
     */
    class SocialPaymentAdapter extends BaseAdapter {
        private static final int TYPE_1 = 0;
        private static final int TYPE_2 = 1;
        private Context context;
        private ArrayList<SocialPayment> testReportDetails;
        private viewHolder holder;
        private LayoutInflater inflater;

        public SocialPaymentAdapter(Context context, ArrayList<SocialPayment> testReportDetails) {
            this.context = context;
            this.testReportDetails = testReportDetails;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return testReportDetails.size();
        }

        @Override
        public SocialPayment getItem(int i) {
            return testReportDetails.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids follow position rather than the payment
            // itself.
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            // Even positions give TYPE_1 and odd ones TYPE_2, so in getView position 0 gets
            // grey_btn_bg and position 1 gets white, which alternates the row colours.
            if (position % 2 == 0) {
                return TYPE_1;
            } else {
                return TYPE_2;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView already carries a holder in its tag, and that holder replaces
            // this new one below; only freshly inflated rows keep it.
            holder = new viewHolder();
            SocialPayment item = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.social_payment_list_item, parent, false);
                holder.social_payment_jkxm = (TextView)convertView.findViewById(R.id.social_payment_jkxm);
                holder.social_payment_jfqh = (TextView)convertView.findViewById(R.id.social_payment_jfqh);
                holder.social_payment_grbh = (TextView)convertView.findViewById(R.id.social_payment_grbh);
                holder.social_payment_jfjs = (TextView)convertView.findViewById(R.id.social_payment_jfjs);
                holder.social_payment_yjhj = (TextView)convertView.findViewById(R.id.social_payment_yjhj);
                holder.social_payment_sjhj = (TextView)convertView.findViewById(R.id.social_payment_sjhj);
                holder.social_payment_dwyj = (TextView)convertView.findViewById(R.id.social_payment_dwyj);
                holder.social_payment_gryj = (TextView)convertView.findViewById(R.id.social_payment_gryj);
                holder.social_payment_rylb = (TextView)convertView.findViewById(R.id.social_payment_rylb);
                holder.social_payment_dwsj = (TextView)convertView.findViewById(R.id.social_payment_dwsj);
                holder.social_payment_grsj = (TextView)convertView.findViewById(R.id.social_payment_grsj);
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }
            // A recycled row may have shown either parity, so the background is set on every call
            // rather than only at inflation.
            if (getItemViewType(position) == TYPE_2) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
            } else {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.grey_btn_bg));
            }
            holder.social_payment_jkxm.setText(item.jfkm);
            holder.social_payment_jfqh.setText(item.jfqh);
            holder.social_payment_grbh.setText(item.grbh);
            holder.social_payment_jfjs.setText(item.jfjs);
            // Amounts are plain strings from the reply, shown with a ¥ prefix and no formatting; a
            // value missing from the JSON is null and becomes the text ¥null.
            holder.social_payment_yjhj.setText("¥"+item.yjhj);
            holder.social_payment_sjhj.setText("¥"+item.sjhj);
            holder.social_payment_dwyj.setText("¥"+item.dwyj);
            holder.social_payment_gryj.setText("¥"+item.gryj);
            holder.social_payment_dwsj.setText("¥"+item.dwsj);
            holder.social_payment_grsj.setText("¥"+item.grsj);
            holder.social_payment_rylb.setText(item.rylb);
            return convertView;
        }
        public class viewHolder {
            public TextView social_payment_jkxm;
            public TextView social_payment_jfqh;
            public TextView social_payment_grbh;
            public TextView social_payment_jfjs;
            public TextView social_payment_yjhj;
            public TextView social_payment_sjhj;
            public TextView social_payment_dwyj;
            public TextView social_payment_gryj;
            public TextView social_payment_rylb;
            public TextView social_payment_dwsj;
            public TextView social_payment_grsj;
        }
    }
    /**
     * Filled by Gson, which matches each field to the JSON key of the same name; every field is a
     * String, so numbers arrive as the text received.
     */
    public class SocialPayment implements HttpRequestResult.DataCheck {
        String jfkm;//缴费科目
        String jfqh;//缴费期号
        String grbh;//个人编号
        String jfjs;//缴费基数
        String yjhj;//应缴合计
        String sjhj;//实缴合计
        String dwyj;//单位月缴
        String gryj;//个人月缴
        String rylb;//人员类别
        String dwsj;//单位实缴
        String grsj;//个人实缴

        @Override
        public boolean checkValidity() {
            return false;
        }
    }
}
