/*
 * Shows one patient's visit summary inside a UserAllCostDetailActivity, taking the data from that
 * host rather than loading it itself. Once the view exists it registers an OnTreatInfoListener
 * with the host. It then either renders the host's cached TreatInfo or shows a spinner and asks
 * the host to fetch it, and the listener re-renders whatever the host delivers later. Each render
 * clears the root LinearLayout and adds back either one detail view, built from a shared layout,
 * or the detached empty view. The visit type comes from the host's getTreatType: "1" selects the
 * outpatient variant of that layout and "2" the inpatient one.
 */
package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.UserAllCostDetailActivity;
import com.valdavel.doctorQH.fragment.base.BaseFragment;
import com.valdavel.doctorQH.util.DoctorUtil;

import java.lang.reflect.Field;

/**
 * Only a UserAllCostDetailActivity can host this fragment; every later step reads visit data, the
 * visit type and the callback registration through that host.
 */
public class CostDetailTreatInfoFragment extends BaseFragment {

    /**
     * Host activity, set in onAttach; onCreateView, onViewCreated and the render methods all
     * dereference it, so they depend on onAttach having run first.
     */
    private UserAllCostDetailActivity mParent;
    /**
     * Single-child container: every render removes all children before adding the empty view or
     * the detail view.
     */
    private LinearLayout rootView;
    /**
     * Inflated with no parent so it can be moved in and out of rootView; it has to be removed
     * before it is added again, because Android refuses to add a view that already has a parent.
     */
    private View empty_view;
    private TextView empty_text;
    private ProgressBar empty_progress;
    /*-----------------------------------------------------------------------------------*/

    /* onAttach */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast at attach time, because the fragment cannot get its data, type or refresh
        // callback from any other kind of host.
        if (!(activity instanceof UserAllCostDetailActivity)) {
            throw new RuntimeException("This activity can not call the Fragment.");
        }

        this.mParent = (UserAllCostDetailActivity) activity;
    }

    /*-----------------------------------------------------------------------------------*/

    /* onCreateView */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // The local rootView is the inflated layout that gets returned; the field of the same name
        // is the LinearLayout found inside it by id, so the two are different views.
        View rootView = inflater.inflate(R.layout.fragment_cost_treat_info, container, false);

        this.rootView = (LinearLayout) rootView.findViewById(R.id.root_view);
        // Uses mParent as the context, which is set in onAttach; the empty view stays detached
        // until a render adds it.
        this.empty_view = LayoutInflater.from(mParent).inflate(R.layout.list_empty_view, null);
        this.empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        this.empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);

        return rootView;
    }

    /*-----------------------------------------------------------------------------------*/

    /* onViewCreated */

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered before the cache check and the fetch, so data the host delivers while or
        // after the fetch runs still reaches setTreatInfo.
        mParent.setTreatInfoCallBack(new OnTreatInfoListener() {
            @Override
            public void onTreatInfo(TreatInfo treat_info) {
                setTreatInfo(treat_info);
            }
        });

        // A non-null cached value is rendered at once with no request; null means nothing is
        // loaded yet, so the loading state is shown: spinner visible, message hidden.
        TreatInfo treat_info = mParent.getTreatInfo();
        if (treat_info == null) {
            this.rootView.removeAllViews();
            this.rootView.addView(this.empty_view);
            empty_text.setVisibility(View.GONE);
            empty_progress.setVisibility(View.VISIBLE);

            // Asks the host to load the data; the screen stays in the spinner state until the host
            // calls the registered listener.
            mParent.getCostDetailTeatInfo();
        } else {
            setTreatInfo(treat_info);
        }
    }

    /*-----------------------------------------------------------------------------------*/

    /* onDetach */
    /**
     * <p>通过反射清空 Fragment 的 mChildFragmentManager </p>
     */
    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // The field is looked up on the support Fragment class, because getDeclaredField does
            // not search superclasses and this class only inherits it. Both reflection exceptions
            // are rethrown unchecked, so a Fragment class without this field makes onDetach throw.
            Field childFragment = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragment.setAccessible(true);
            childFragment.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /*-----------------------------------------------------------------------------------*/

    /**
     * <p>处理 TreatInfo, 就诊类型: 1=门诊, 2=住院 </p>
     *
     * @param treat_info 就诊信息
     */
    private void setTreatInfo(TreatInfo treat_info) {

        // Clearing first leaves one child at most and detaches empty_view; otherwise a second
        // addView of the empty view would throw IllegalStateException.
        this.rootView.removeAllViews();
        if (treat_info == null) {
            showEmptyView();
            return;
        }
        // The type is taken from the host, not from the TreatInfo; a null type shows the empty
        // message instead of a detail view.
        String treat_type = mParent.getTreatType();
        if (treat_type != null) {
            rootView.addView(creatTreatInfoView(treat_info, treat_type));
        } else {
            showEmptyView();
        }
    }

    /**
     * Expects the caller to have just emptied rootView; it replaces the loading state with the
     * message state by showing the text and hiding the spinner.
     */
    private void showEmptyView() {

        this.rootView.addView(empty_view);
        empty_text.setVisibility(View.VISIBLE);
        empty_progress.setVisibility(View.GONE);
    }

    /**
     * Fills one shared layout for either visit type and hides the rows that do not apply. Each
     * String field falls back to "" when null. Each fee falls back to "" when it equals -1;
     * otherwise it is shown as "¥" plus DoctorUtil.subZeroAndDot of the double's text, so 120.0 is
     * passed as "120.0". Any type other than "1" or "2" returns a blank View, which setTreatInfo
     * adds as if it held data.
     */
    private View creatTreatInfoView(TreatInfo treat_info, String treat_type) {
        // Inflated with a null parent because setTreatInfo attaches it to rootView afterwards.
        View view = mParent.getLayoutInflater().inflate(R.layout.fragment_cost_treat_info_all, null);

        TextView treat_info_name = (TextView) view.findViewById(R.id.treat_info_name);
        TextView treat_info_age = (TextView) view.findViewById(R.id.treat_info_age);
        /*住院才有的布局*/
        View zy_layout_1 = view.findViewById(R.id.zy_layout_1);
        TextView treat_info_state = (TextView) view.findViewById(R.id.treat_info_state);
        TextView treat_info_no_zy = (TextView) view.findViewById(R.id.treat_info_no_zy);
        /*门诊和住院都有的布局*/
        TextView treat_info_dept = (TextView) view.findViewById(R.id.treat_info_dept);
        /*住院才有的布局*/
        View bed_no_layout = view.findViewById(R.id.bed_no_layout);
        TextView treat_info_bed_no = (TextView) view.findViewById(R.id.treat_info_bed_no);

        /*门诊才有的布局*/
        View mz_layout_1 = view.findViewById(R.id.mz_layout_1);
        TextView treat_info_no_mz = (TextView) view.findViewById(R.id.treat_info_no_mz);

        /*门诊和住院都有的布局*/
        TextView treat_info_total_fee = (TextView) view.findViewById(R.id.treat_info_total_fee);
        /*住院才有的布局*/
        View prepay_fee_layout = view.findViewById(R.id.prepay_fee_layout);
        TextView treat_info_prepay_fee = (TextView) view.findViewById(R.id.treat_info_prepay_fee);

        /*门诊和住院都有的布局*/
        TextView treat_info_disease = (TextView) view.findViewById(R.id.treat_info_disease);
        TextView treat_info_doctor = (TextView) view.findViewById(R.id.treat_info_doctor);
        /*门诊才有的布局*/
        View date_layout_mz = view.findViewById(R.id.date_layout_mz);
        TextView treat_info_treat_date = (TextView) view.findViewById(R.id.treat_info_treat_date);
        /*住院才有的布局*/
        View date_layout_zy = view.findViewById(R.id.date_layout_zy);
        TextView treat_info_in_date = (TextView) view.findViewById(R.id.treat_info_in_date);
        TextView treat_info_out_date = (TextView) view.findViewById(R.id.treat_info_out_date);

        // Type "1" fills the shared fields plus the outpatient number and the single visit date;
        // status, inpatient number, bed, prepay and admission/discharge text are left unset.
        if (treat_type.equals("1")) {

            treat_info_name.setText(treat_info.data.user_name != null ? treat_info.data.user_name : "");
            treat_info_age.setText(treat_info.data.age != null ? treat_info.data.age : "");

            treat_info_no_mz.setText(treat_info.data.treat_no != null ? treat_info.data.treat_no : "");

            treat_info_doctor.setText(treat_info.data.doctor_name != null ? treat_info.data.doctor_name : "");
            treat_info_dept.setText(treat_info.data.dept_name != null ? treat_info.data.dept_name : "");
            treat_info_disease.setText(treat_info.data.disease != null ? treat_info.data.disease : "");
            treat_info_total_fee.setText(treat_info.data.total_fee == -1 ? "" : "¥" + DoctorUtil.subZeroAndDot(String.valueOf(treat_info.data.total_fee)));

            treat_info_treat_date.setText(treat_info.data.treat_date != null ? treat_info.data.treat_date : "");

            // GONE removes the inpatient-only rows from the layout, while INVISIBLE on the bed and
            // prepay rows hides them but keeps the space they take.
            zy_layout_1.setVisibility(View.GONE);
            bed_no_layout.setVisibility(View.INVISIBLE);
            prepay_fee_layout.setVisibility(View.INVISIBLE);
            date_layout_zy.setVisibility(View.GONE);
        } else if (treat_type.equals("2")) {

            // Type "2" fills the shared fields plus status, inpatient number, admission and
            // discharge dates, bed number and prepay fee.
            treat_info_name.setText(treat_info.data.user_name != null ? treat_info.data.user_name : "");
            treat_info_state.setText(treat_info.data.status != null ? treat_info.data.status : "");
            treat_info_no_zy.setText(treat_info.data.treat_no != null ? treat_info.data.treat_no : "");
            treat_info_age.setText(treat_info.data.age != null ? treat_info.data.age : "");

            treat_info_in_date.setText(treat_info.data.inhosptial_date != null ? treat_info.data.inhosptial_date : "");
            treat_info_out_date.setText(treat_info.data.outhosptial_date != null ? treat_info.data.outhosptial_date : "");
            treat_info_total_fee.setText(treat_info.data.total_fee == -1 ? "" : "¥" + DoctorUtil.subZeroAndDot(String.valueOf(treat_info.data.total_fee)));
            // Prepay follows the same -1 rule as the total, so a prepay of 0.0 is still shown with
            // the ¥ prefix while -1 leaves the field blank.
            treat_info_prepay_fee.setText(treat_info.data.prepay_fee == -1 ? "" : "¥" + DoctorUtil.subZeroAndDot(String.valueOf(treat_info.data.prepay_fee)));

            treat_info_dept.setText(treat_info.data.dept_name != null ? treat_info.data.dept_name : "");
            treat_info_bed_no.setText(treat_info.data.bed_no != null ? treat_info.data.bed_no : "");
            treat_info_doctor.setText(treat_info.data.doctor_name != null ? treat_info.data.doctor_name : "");
            treat_info_disease.setText(treat_info.data.disease != null ? treat_info.data.disease : "");

            // Only the outpatient number and visit-date rows are hidden here; the inpatient rows
            // keep whatever visibility the layout gives them.
            mz_layout_1.setVisibility(View.GONE);
            date_layout_mz.setVisibility(View.GONE);

        } else {
            /// 返回空的view
            return new View(mParent);
        }
        return view;
    }

    private View creatTreatInfoViewMz(TreatInfo treat_info) {

        View view = mParent.getLayoutInflater().inflate(R.layout.fragment_cost_treat_info_mz, null);

        TextView treat_info_name = (TextView) view.findViewById(R.id.treat_info_name);
        TextView treat_info_age = (TextView) view.findViewById(R.id.treat_info_age);
        TextView treat_info_no = (TextView) view.findViewById(R.id.treat_info_no);
        TextView treat_info_doctor = (TextView) view.findViewById(R.id.treat_info_doctor);
        TextView treat_info_dept = (TextView) view.findViewById(R.id.treat_info_dept);
        TextView treat_info_disease = (TextView) view.findViewById(R.id.treat_info_disease);
        TextView treat_info_total_fee = (TextView) view.findViewById(R.id.treat_info_total_fee);

        treat_info_name.setText(treat_info.data.user_name != null ? treat_info.data.user_name : "");
        treat_info_age.setText(treat_info.data.age != null ? treat_info.data.age : "");
        treat_info_no.setText(treat_info.data.treat_no != null ? treat_info.data.treat_no : "");
        treat_info_doctor.setText(treat_info.data.doctor_name != null ? treat_info.data.doctor_name : "");
        treat_info_dept.setText(treat_info.data.dept_name != null ? treat_info.data.dept_name : "");
        treat_info_disease.setText(treat_info.data.disease != null ? treat_info.data.disease : "");
        treat_info_total_fee.setText(DoctorUtil.subZeroAndDot(String.valueOf(treat_info.data.total_fee)));

        return view;
    }

    private View creatTreatInfoViewZy(TreatInfo treat_info) {

        View view = mParent.getLayoutInflater().inflate(R.layout.fragment_cost_treat_info_zy, null);

        TextView treat_info_name = (TextView) view.findViewById(R.id.treat_info_name);
        TextView treat_info_state = (TextView) view.findViewById(R.id.treat_info_state);
        TextView treat_info_no = (TextView) view.findViewById(R.id.treat_info_no);
        TextView treat_info_age = (TextView) view.findViewById(R.id.treat_info_age);
        TextView treat_info_in_date = (TextView) view.findViewById(R.id.treat_info_in_date);
        TextView treat_info_out_date = (TextView) view.findViewById(R.id.treat_info_out_date);
        TextView treat_info_total_fee = (TextView) view.findViewById(R.id.treat_info_total_fee);
        TextView treat_info_prepay_fee = (TextView) view.findViewById(R.id.treat_info_prepay_fee);
        TextView treat_info_dept = (TextView) view.findViewById(R.id.treat_info_dept);
        TextView treat_info_bed_no = (TextView) view.findViewById(R.id.treat_info_bed_no);
        TextView treat_info_doctor = (TextView) view.findViewById(R.id.treat_info_doctor);
        TextView treat_info_disease = (TextView) view.findViewById(R.id.treat_info_disease);

        treat_info_name.setText(treat_info.data.user_name != null ? treat_info.data.user_name : "");
        treat_info_state.setText(treat_info.data.status != null ? treat_info.data.status : "");
        treat_info_no.setText(treat_info.data.treat_no != null ? treat_info.data.treat_no : "");
        treat_info_age.setText(treat_info.data.age != null ? treat_info.data.age : "");
        treat_info_in_date.setText(treat_info.data.inhosptial_date != null ? treat_info.data.inhosptial_date : "");
        treat_info_out_date.setText(treat_info.data.outhosptial_date != null ? treat_info.data.outhosptial_date : "");
        treat_info_total_fee.setText(DoctorUtil.subZeroAndDot(String.valueOf(treat_info.data.total_fee)));
        treat_info_prepay_fee.setText(DoctorUtil.subZeroAndDot(String.valueOf(treat_info.data.prepay_fee)));
        treat_info_dept.setText(treat_info.data.dept_name != null ? treat_info.data.dept_name : "");
        treat_info_bed_no.setText(treat_info.data.bed_no != null ? treat_info.data.bed_no : "");
        treat_info_doctor.setText(treat_info.data.doctor_name != null ? treat_info.data.doctor_name : "");
        treat_info_disease.setText(treat_info.data.disease != null ? treat_info.data.disease : "");

        return view;
    }

    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/

    /* CallBack */

    public interface OnTreatInfoListener {
        /**
         * The host calls this whenever it has visit data; the fragment's listener passes the value
         * straight to setTreatInfo, where null shows the empty message.
         */
        public void onTreatInfo(TreatInfo treat_info);
    }

    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/
    /*-----------------------------------------------------------------------------------*/

    /* Data */

    public class TreatInfo {

        /**
         * Response wrapper; rendering reads only data, and result and message are not checked
         * here.
         */
        public int result;
        public String message;
        public TreatInfoItem data;
    }

    /**
     * One flat record for both visit types; which fields are displayed depends on the type from
     * the host, not on which fields are set.
     */
    public class TreatInfoItem {

        public String user_name;
        public String age;
        public String treat_no;
        public String doctor_name;
        public String dept_name;
        public String disease;
        /*住院才有的*/
        public String status;
        public String inhosptial_date;
        public String outhosptial_date;
        public String bed_no;

        /**
         * Only the outpatient variant displays this date.
         */
        public String treat_date;

        /**
         * -1 marks an absent fee and is rendered as an empty string; any other value, including 0,
         * is shown with the ¥ prefix.
         */
        public double total_fee = -1;
        public double prepay_fee = -1;

        /*不用填充*/
        public String identy_id;
    }
}
