/*
 * Shows a tappable body-part diagram for a man or a woman in one of three view types (4, 8 or 16)
 * and hands the chosen body code to ClinicGuideSymptomActivity. onCreate reads the stored user
 * from shared preferences. displayBodyLayout and repaceLayout then keep exactly one
 * ClinicGuideBaseLayout at index 0 of rootLayout, building it lazily through checkWomanLayout.
 * setCurrentViewId stores the picked code, and the activity's touch handler acts on it when the
 * finger lifts. The customer label can be switched to a family member fetched from the server,
 * which redraws the diagram for that member's sex.
 */
package com.valdavel.doctorQH.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.FamilyInfo;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.Man;
import com.valdavel.doctorQH.model.People;
import com.valdavel.doctorQH.model.Woman;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.view.CircleImageView;
import com.valdavel.doctorQH.view.ClinicGuideBaseLayout;
import com.valdavel.doctorQH.view.ManHbLinearLayout;
import com.valdavel.doctorQH.view.ManHeadLinearLayout;
import com.valdavel.doctorQH.view.ManLinearLayout;
import com.valdavel.doctorQH.view.WomenHbLinearLayout;
import com.valdavel.doctorQH.view.WomenHeadLinearLayout;
import com.valdavel.doctorQH.view.WomenLinearLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 问诊-导诊
 *
 */
public class ClinicGuideActivity extends BaseAppCompatActivity implements
        View.OnClickListener {

    /**
     * Body code stored through setCurrentViewId and read by cancelAll when the finger lifts. The
     * acting branches reset it to null, so one selection leads to at most one action.
     */
    private String currentId = null;
    private RelativeLayout rootLayout;
    private CircleImageView womenBtn;
    private CircleImageView manBtn;
    private TextView cancelBtn;
    private Button zfBtn;
    /**
     * The layout now at index 0 of rootLayout. Its getType() decides what the buttons switch to,
     * so the button handlers rely on displayBodyLayout having run in onCreate.
     */
    private ClinicGuideBaseLayout currentLayout;
    private People currentPeople;
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * Lazily built layouts, one per view type and sex. clearLayouts recycles and nulls all six on
     * every replacement, so after a switch only the one just built is alive.
     */
    private WomenLinearLayout womenLayout;
    private WomenHbLinearLayout womenBackLayout;
    private WomenHeadLinearLayout womenHeadLayout;
    private ManLinearLayout manLayout;
    private ManHbLinearLayout manBackLayout;
    private ManHeadLinearLayout manHeadLayout;
    private Man man;
    private Woman woman;
    /**
     * Movement tolerance in pixels used by onTouchEvent, set in onCreate from the screen width.
     */
    private int touchArea;
    private float xStart = 0;
    private float yStart = 0;
    private int[] resIds = {R.drawable.woman, R.drawable.women_header_normal, R.drawable.women_shoulder_normal,
            R.drawable.women_b_normal, R.drawable.women_chest_normal, R.drawable.women_genital_normal,
            R.drawable.women_genital_normal, R.drawable.women_palm_normal, R.drawable.women_thigh_normal,
            R.drawable.women_foot_normal, R.drawable.women_big_head, R.drawable.women_eye_normal,
            R.drawable.women_ear_normal, R.drawable.women_nose_normal, R.drawable.women_mouth_normal,
            R.drawable.women_face_normal, R.drawable.women_hair_normal, R.drawable.women_hb,
            R.drawable.women_back_normal, R.drawable.women_sleen_normal, R.drawable.women_hip_normal, R.drawable.man_hb,
            R.drawable.man_back_normal, R.drawable.man_sleen_normal, R.drawable.man_hip_normal,
            R.drawable.man_big_header, R.drawable.man_eye_normal, R.drawable.man_ear_normal, R.drawable.man_nose_normal,
            R.drawable.man_mouth_normal, R.drawable.man_face_normal, R.drawable.man_hair_normal, R.drawable.man,
            R.drawable.man_header_normal, R.drawable.man_shoulder_normal, R.drawable.man_b_normal,
            R.drawable.man_chest_normal, R.drawable.man_genital_normal, R.drawable.man_palm_normal,
            R.drawable.man_thigh_normal, R.drawable.man_bottom_normal};

    private SharedPreferences prefs;
    private String token;
    private String user_name;
    /**
     * Only whether this contains 男 matters: that picks the man figure, and anything else,
     * including null, picks the woman figure.
     */
    private String sex;
    /**
     * -1 means unknown, which refreshCustomInfoView shows as 未知年龄.
     */
    private int age;
    private String identy_id;
    private TextView customInfoView;
    private View customLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_guide);
        initActionBar();

        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        token = prefs.getString("token", null);
        // This stored identyId is also the one getFamilyInfo sends, even after another family
        // member has been selected.
        identy_id = prefs.getString("identyId", null);
        user_name = prefs.getString("user_name", null);
        sex = prefs.getString("user_sex", null);
        age = prefs.getInt("user_age", -1);
        customLayout = findViewById(R.id.custom_layout);
        customLayout.setOnClickListener(this);
        customInfoView = (TextView) findViewById(R.id.custom_info);
        refreshCustomInfoView();

        long maxMemory = Runtime.getRuntime().maxMemory() / 1024;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // For example, a 1080-pixel-wide screen gives 36, so moving more than 36 px along x or y
        // counts as a drag.
        touchArea = dm.widthPixels / 30;

        // Both figures get the same 21 codes in the same order.
        man = new Man("02", "13", "12", "11",
                "12", "02", "03", "07", "07", "05", "06", "04",
                "04", "04", "09", "08", "08", "01", "10", "01", "01");
        woman = new Woman("02", "13", "12", "11",
                "12", "02", "03", "07", "07", "05", "06", "04",
                "04", "04", "09", "08", "08", "01", "10", "01", "01");

        rootLayout = (RelativeLayout) findViewById(R.id.rl_all);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        womenBtn = (CircleImageView) findViewById(R.id.women_font_ci);
        womenBtn.setOnClickListener(this);
        womenBtn.setVisibility(View.INVISIBLE);
        manBtn = (CircleImageView) findViewById(R.id.man_font_ci);
        manBtn.setOnClickListener(this);
        manBtn.setVisibility(View.INVISIBLE);
        cancelBtn = (TextView) findViewById(R.id.cancel_tv);
        cancelBtn.setOnClickListener(this);
        zfBtn = (Button) findViewById(R.id.zf_bt);
        zfBtn.setOnClickListener(this);

        // No layout exists yet, so this shows view type 4.
        displayBodyLayout();
    }

    /**
     * Builds name(sex，age). A null name prints the literal null, a null sex prints a single space
     * and a negative age prints 未知年龄. For example, name A, sex null and age -1 give "A( ，未知年龄)".
     */
    private void refreshCustomInfoView() {
        StringBuilder sb = new StringBuilder();
        sb.append(user_name == null ? "null" : user_name);
        sb.append("(");
        sb.append(sex == null ? " " : sex);
        sb.append("，");
        sb.append(age < 0 ? "未知年龄" : age);
        sb.append(")");
        customInfoView.setText(sb.toString());
    }


    /**
     * Keeps the current view type when the person changes, so a head view (16) stays a head view
     * for the new person's sex. Before any layout exists it defaults to 4.
     */
    private void displayBodyLayout() {
        int displayType = currentLayout == null ? 4 :
                currentLayout.getType();
        if (sex != null && sex.contains("男")) {
            repaceLayout(man, displayType);
        } else {
            repaceLayout(woman, displayType);
        }
    }

    /**
     * Recycles every cached layout and drops its reference so checkWomanLayout builds a fresh one
     * next time. It runs only after the old view has been removed from rootLayout.
     */
    private void clearLayouts() {
        clearLayout(womenLayout);
        womenLayout = null;
        clearLayout(womenBackLayout);
        womenBackLayout = null;
        clearLayout(womenHeadLayout);
        womenHeadLayout = null;

        clearLayout(manLayout);
        manLayout = null;
        clearLayout(manBackLayout);
        manBackLayout = null;
        clearLayout(manHeadLayout);
        manHeadLayout = null;
    }

    /**
     * Null-tolerant, so fields that were never built are skipped.
     */
    private void clearLayout(ClinicGuideBaseLayout layout) {
        if (layout != null) {
            layout.recycle();
            layout.destroyDrawingCache();
        }
    }

    /**
     * Builds the requested layout only if its field is null. Cases 5, 9 and 17 build man layouts
     * and 6, 10 and 18 build woman layouts, so the switch reads the sex part as 1 for a man and 2
     * for a woman. Any other value builds nothing.
     */
    private void checkWomanLayout(int checkedType) {
        logLayout();
        // checkedType is the people's sex combined with the view type
        switch (checkedType) {
            case 5:
                if (manLayout == null) manLayout = new ManLinearLayout(this, this, man);
                break;
            case 6:
                if (womenLayout == null)
                    womenLayout = new WomenLinearLayout(this, this, woman);
                break;
            case 9:
                if (manBackLayout == null) manBackLayout = new ManHbLinearLayout(this, this,
                        man);
                break;
            case 10:
                if (womenBackLayout == null) womenBackLayout = new WomenHbLinearLayout(this, this,
                        woman);
                break;
            case 17:
                if (manHeadLayout == null) manHeadLayout = new ManHeadLinearLayout(this, this,
                        man);
                break;
            case 18:
                if (womenHeadLayout == null) womenHeadLayout = new WomenHeadLinearLayout(this,
                        this, woman);
                break;
        }
    }

    /**
     * Replaces the default title with a custom view. Its parent is cast to Toolbar so the content
     * insets can be zeroed and the bar spans the full width.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View actionBarView =getLayoutInflater().
                inflate(R.layout.layout_title_back_bar,null);
        android.support.v7.app.ActionBar.LayoutParams params = new
                android.support.v7.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(actionBarView,params);
        Toolbar toolbar = (Toolbar) actionBarView.getParent();
        toolbar.setContentInsetsAbsolute(0,0);
        TextView titleText = (TextView) actionBarView.findViewById(R.id.title_text);
        titleText.setText("导诊");
    }

    public void onCancelEvent(View v) {
        // Calling overridePendingTransition(0,0) right after finish suppresses the closing
        // animation.
        finish();
        overridePendingTransition(0,0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    /**
     * DOWN records the start point. MOVE beyond touchArea clears the highlight on every layout but
     * leaves currentId untouched. UP clears the highlights and acts on currentId. The superclass
     * result is returned in every case.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xStart = event.getRawX();
                yStart = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                cancelAll(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getRawX();
                float y = event.getRawY();
                if (Math.abs(xStart - x) > touchArea ||
                        Math.abs(yStart - y) > touchArea) {
                    cancelAll(false);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Routes the buttons and the customer label. The sex buttons were made invisible in onCreate,
     * but their handlers stay wired.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_tv:
                changeView();
                break;
            case R.id.man_font_ci:
                manView();
                break;
            case R.id.women_font_ci:
                womenView();
                break;
            case R.id.zf_bt:
                sideView();
                break;
            case R.id.custom_layout:
                changeCustomer();
                break;
            default:
                break;
        }
    }

    private void changeCustomer() {
        getFamilyInfo();

    }

    /**
     * The dialog is created before the adapter so both the adapter rows and the item listener can
     * dismiss it. Either path calls onCustomerChanged with the tapped FamilyInfo.
     */
    private void showCustomerListDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_view_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        ListView listView = (ListView) view.findViewById(R.id.list_view);
        listView.setAdapter(new CustomerAdapter(this, alertDialog, customerData));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FamilyInfo familyInfo = (FamilyInfo) (parent.getAdapter()).getItem(position);
                onCustomerChanged(familyInfo);
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }

            }
        });
        alertDialog.show();
    }

    /**
     * Changes only the in-memory selection and leaves shared preferences alone. It then redraws
     * the label and the figure for the new sex.
     */
    private void onCustomerChanged(FamilyInfo familyInfo) {
        identy_id = familyInfo.identyId;
        user_name = familyInfo.name;
        sex = familyInfo.sex;
        age = familyInfo.age;
        refreshCustomInfoView();
        displayBodyLayout();
    }

    /**
     * Replaced wholesale by each successful family-list response.
     */
    private List<FamilyInfo> customerData = new ArrayList<>();

    /**
     * Sends the default parameters plus the stored id and token. loadDialog's title is set before
     * the request starts.
     */
    private void getFamilyInfo() {
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
        object.addProperty("identy_id", prefs.getString("identyId", null));
        object.addProperty("token", token);
        loadDialog.setTitleText("正在加载家庭成员...");
        httpRequest("http://api.example:8088/rmc/mobile/web", object, "S_03010", new
                HttpRequestCallBackSimple(this) {
            @Override
            public void error(Object errorMessage) {
                Toast.makeText(ClinicGuideActivity.this, String.valueOf(errorMessage),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onReturnString(String result) {
                Type t = new TypeToken<HttpRequestResult<FamilyInfo>>() {
                }.getType();
                HttpRequestResult<FamilyInfo> requestResult =
                        new Gson().fromJson(result, t);
                // Only result == 1 with a non-empty data_list opens the chooser. Both other
                // outcomes reuse error() to toast 没有家庭成员.
                if (requestResult != null && requestResult.result == 1) {
                    if (requestResult.data_list != null && requestResult.data_list.size() > 0) {
                        customerData = requestResult.data_list;
                        showCustomerListDialog();
                    } else {
                        error("没有家庭成员");
                    }
                } else {
                    error("没有家庭成员");
                }
            }
        });
    }

    /**
     * Removes child 0 only when it is a body layout, then clears every cached layout before
     * building the new one. people.get(displayType) is expected to return the layout that
     * checkWomanLayout just built, and currentPeople is taken from that layout.
     */
    private void repaceLayout(People people, int displayType) {
        if (rootLayout.getChildAt(0) instanceof ClinicGuideBaseLayout) {
            rootLayout.removeViewAt(0);//先清除原布局
            clearLayouts();
            logLayout();
        }
        // For example, a displayType of 8 with a sex value of 2 gives 10, which builds
        // WomenHbLinearLayout.
        checkWomanLayout(displayType | people.getSex());
        ClinicGuideBaseLayout layout = people.get(displayType);
        layout.cancelView();
        if (layout != null) {
            rootLayout.addView(layout, 0, layoutParams);
            currentLayout = layout;
            currentPeople = currentLayout.getPeople();
        }
    }

    /**
     * Type 4 stays 4, while type 8 or 16 becomes 8 for the man figure. womenView follows the same
     * rule for the woman figure.
     */
    private void manView() {
        if (currentLayout.getType() == 4) {
            repaceLayout(man, 4);
        } else {
            repaceLayout(man, 8);
        }
    }

    private void womenView() {
        if (currentLayout.getType() == 4) {
            repaceLayout(woman, 4);
        } else {
            repaceLayout(woman, 8);
        }
    }

    /**
     * Toggles between types 4 and 8 for the current person and swaps the button background to
     * match. Any type other than 4 goes back to 4.
     */
    private void sideView() {
        if (currentLayout.getType() == 4) {
            repaceLayout(currentPeople, 8);
            zfBtn.setBackgroundResource(R.drawable.bm);
        } else {
            repaceLayout(currentPeople, 4);
            zfBtn.setBackgroundResource(R.drawable.zm);
        }
    }

    /**
     * Type 4 goes to the head view (16), hiding zfBtn and showing cancelBtn. Every other type
     * returns to 4 and restores the two buttons.
     */
    private void changeView() {
        if (currentLayout.getType() == 4) {
            repaceLayout(currentPeople, 16);
            zfBtn.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
        } else if (currentLayout.getType() == 16) {
            repaceLayout(currentPeople, 4);
            zfBtn.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.GONE);
        } else {
            repaceLayout(currentPeople, 4);
            zfBtn.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.GONE);
        }
    }

    public void setCurrentViewId(String viewId) {
        currentId = viewId;
    }

    /**
     * Clears the highlight on every built layout. On release, codes 25 and 26 toggle the view
     * through changeView instead of opening the symptom screen. Any other non-null code starts
     * ClinicGuideSymptomActivity with the code, the shown figure's sex and the selected person's
     * id and name.
     */
    private void cancelAll(boolean isJump) {
        if (womenLayout != null) womenLayout.cancelView();
        if (womenBackLayout != null) womenBackLayout.cancelView();
        if (womenHeadLayout != null) womenHeadLayout.cancelView();

        if (manLayout != null) manLayout.cancelView();
        if (manBackLayout != null) manBackLayout.cancelView();
        if (manHeadLayout != null) manHeadLayout.cancelView();

        if (isJump) {
            if ("25".equals(currentId)) {
                changeView();
                currentId = null;
            } else if ("26".equals(currentId)) {
                changeView();
                currentId = null;
            } else if (currentId != null) {
                Intent symptomCheckedIntent = new Intent(this, ClinicGuideSymptomActivity.class);
                // Concatenating with an empty string sends the code as a String extra.
                symptomCheckedIntent.putExtra("bodyCode", "" + currentId);
                symptomCheckedIntent.putExtra("sex", currentPeople.getSex());
                symptomCheckedIntent.putExtra("checked_identy_id", identy_id);
                symptomCheckedIntent.putExtra("checked_user_name", user_name);
                startActivity(symptomCheckedIntent);
                currentId = null;
            }
        }
    }

    /**
     * Puts a non-cancelable progress dialog into the inherited loadDialog field and shows it.
     */
    private void getSymptomData() {
        loadDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        loadDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        loadDialog.setCancelable(false);
        loadDialog.show();
    }

    private void logLayout() {

    }

    /**
     * Lists family members inside the chooser dialog and closes that dialog once a row is picked.
     */
    class CustomerAdapter extends BaseAdapter {
        private List<FamilyInfo> mData;
        private LayoutInflater inflater;
        private Context mContext;
        private AlertDialog dialog;

        public CustomerAdapter(Context mContext, AlertDialog dialog, List<FamilyInfo>
                data) {
            this.mContext = mContext;
            this.dialog = dialog;
            inflater = LayoutInflater.from(mContext);
            // A null list is replaced by an empty one, so getCount returns 0 instead of failing.
            mData = data == null ? new ArrayList<FamilyInfo>() : data;
        }

        public void setData(List<FamilyInfo> data) {
            mData = data == null ? new ArrayList<FamilyInfo>() : data;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given. The click listener is rebound on every call, so a
         * recycled row acts on the item now at its position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.change_customer_list_item, null);
            }
            final FamilyInfo info = mData.get(position);
            TextView name = (TextView) convertView.findViewById(R.id.user_name);
            name.setText(info.name == null ? "null" : info.name);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCustomerChanged(info);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            return convertView;
        }
    }
}
