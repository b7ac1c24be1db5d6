/*
 * Builds the home screen: an auto-scrolling image banner sits as the header of a four-column grid
 * of feature tabs, and each tab tap is routed to a screen, usually after some gating steps. Which
 * tabs appear depends on the app's package name and on the role and city code that onResume reads
 * from shared preferences. onResume also rebuilds the grid when the stored role changes. Taps pass
 * their action through the inherited checkHospitalAndCallback and checkUserInfoAndCallback steps,
 * and several also go through checkHealthCardStatus, whose web-service answer CheckStatusCallBack
 * turns into true, false or null for CheckHealthCardCallback. Network calls use the inherited
 * httpRequest with a service code, and failures go to errorHandler, which shows them as dialogs.
 */
package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.AchartActivity;
import com.valdavel.doctorQH.activity.ChooseActivity;
import com.valdavel.doctorQH.activity.ClinicGuideActivity;
import com.valdavel.doctorQH.activity.DoctorDutyActivity;
import com.valdavel.doctorQH.activity.HealthCardActivity;
import com.valdavel.doctorQH.activity.HealthRecordActivity;
import com.valdavel.doctorQH.activity.HospitalDetailItemActivity;
import com.valdavel.doctorQH.activity.HospitalInfoActivity;
import com.valdavel.doctorQH.activity.HzzpActivity;
import com.valdavel.doctorQH.activity.PatientOrderActivity;
import com.valdavel.doctorQH.activity.PhysicalAppointmentListActivity;
import com.valdavel.doctorQH.activity.QueryCostActivity;
import com.valdavel.doctorQH.activity.QueryCostUnregisterSearchActivity;
import com.valdavel.doctorQH.activity.QueryReportActivity;
import com.valdavel.doctorQH.activity.QueryWaitDoctorActivity;
import com.valdavel.doctorQH.activity.RemoteRecordActivity;
import com.valdavel.doctorQH.activity.SatisfactionActivity;
import com.valdavel.doctorQH.activity.SocialActivity;
import com.valdavel.doctorQH.activity.VirtualCardInfoActivity;
import com.valdavel.doctorQH.activity.wz.WZMainActivity;
import com.valdavel.doctorQH.adapter.ChooseHospitalAreaAdapter;
import com.valdavel.doctorQH.adapter.HomePageTabAdapter;
import com.valdavel.doctorQH.fragment.base.BaseFragment;
import com.valdavel.doctorQH.lib.MipcaActivityCapture;
import com.valdavel.doctorQH.model.Branch;
import com.valdavel.doctorQH.model.CallBack;
import com.valdavel.doctorQH.model.Callback2;
import com.valdavel.doctorQH.model.HealthCardResult;
import com.valdavel.doctorQH.model.HomePageTabItem;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.model.VirtualCard;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.HealthCardRequest;
import com.valdavel.doctorQH.util.HealthCardUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.valdavel.doctorQH.util.WebServiceUtil;
import com.flyco.banner.transform.ZoomOutSlideTransformer;
import com.flyco.banner.widget.Banner.SimpleImageBanner;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter's tab-click listener and registers itself on the adapter in onCreateView,
 * so every tab tap arrives in onClick with the tapped view.
 */
public class HomePageFragment extends BaseFragment implements HomePageTabAdapter.OnHomePageTabClickListener {
    private SimpleImageBanner bannerView;
    private RecyclerView tabRecyclerView;
    private HomePageTabAdapter adapter;
    private LinearLayout bottom;
    private TextView text_report;
    private TextView social;
    /**
     * Host activity captured in onAttach; intents, dialogs, preferences and package-name checks
     * all go through it, so most methods assume the fragment is attached.
     */
    private AppCompatActivity mActivity;

    /**
     * Banner drawable ids: four are always added and a fifth is added only under one package name.
     */
    private List<Integer> imageIdList;
    /**
     * Preference file opened in onCreate; role, city code, token, identity, hospital and booking
     * keys are all read from it.
     */
    private SharedPreferences prefs;
    /**
     * identity_id is refreshed in onResume and again right before each health-card check; hos_code
     * is sent by getHospitalAreaList.
     */
    private String identity_id, hos_code;
    /**
     * Health-card helper obtained and initialised in onCreateView and released in onDestroy; the
     * two calls are paired.
     */
    private HealthCardRequest request;
    /**
     * Role from preferences; when the stored value is missing it keeps its earlier value, and
     * initTabItem adds two extra tabs only when it equals "01".
     */
    private String role;
    /**
     * Gates the social tab in initTabItem; it is read only in onResume, and a change in it alone
     * does not rebuild the grid.
     */
    private String cityCode;
    /**
     * Token read in onResume and added to the sign-list, sign-submit and S_12007 requests.
     */
    private String token;
    /**
     * Handler built with no Looper argument, so it binds to the thread that creates the fragment;
     * network callbacks post Messages here to show dialogs. msg.what is passed straight through as
     * the SweetAlertDialog type and msg.obj is shown as the text.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The cast needs a String; every sender in this class passes one, turning other
            // objects into text with String.valueOf first.
            String msgStr = (String) msg.obj;
            SweetAlertDialog dialog = new SweetAlertDialog(mActivity, msg.what);
            dialog.setContentText(msgStr)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Confirm only closes the dialog; no follow-up action is tied to any
                            // error or result message.
                            sweetAlertDialog.cancel();
                        }
                    })
                    .show();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not an AppCompatActivity; this must
        // run before onCreate, which uses mActivity to open preferences.
        this.mActivity = (AppCompatActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_hometab_homepage, container, false);
        // The header is inflated with a null parent, so it is not attached here; the adapter
        // receives it and places it at its header position.
        bannerView = (SimpleImageBanner) inflater.inflate(R.layout.fragment_hometab_homepage_header, null);

        // Banner
        imageIdList = new ArrayList<Integer>();
        imageIdList.add(R.drawable.auto_page1);
        imageIdList.add(R.drawable.auto_page2);
        imageIdList.add(R.drawable.auto_page3);
        imageIdList.add(R.drawable.auto_page4);
        // The fifth banner image is added only when the package name equals this exact string.
        if (getActivity().getPackageName().equals("com.valdavel.doctor")){
            imageIdList.add(R.drawable.auto_page6);
        }
        ((SimpleImageBanner) bannerView.setSource(imageIdList))
                .setTransformerClass(ZoomOutSlideTransformer.class).startScroll();

        tabRecyclerView = (RecyclerView) contentView.findViewById(R.id.home_tab_gridView);
        // initTabItem runs here, before the first onResume, so on a fresh start role and cityCode
        // are still null and the gated tabs are missing until onResume rebuilds the list.
        adapter = new HomePageTabAdapter(mActivity, bannerView, initTabItem());
        adapter.setOnHomePageTabClickListener(this);
        tabRecyclerView.setAdapter(adapter);
        final GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions the adapter reports as header take every span, so the banner fills the
                // full width, while each tab takes one of four columns. Example: the sixteen
                // unconditional tabs make four full rows under the header.
                return adapter.isHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        tabRecyclerView.setLayoutManager(layoutManager);

        request = HealthCardRequest.getInstance(getActivity());
        // init here is paired with release in onDestroy.
        request.init();
        return contentView;
    }

    /**
     * Builds the tab list in display order. Sixteen tabs are always present. Each package name
     * adds two of its own, role "01" adds two and city code "511500" adds one, so either package
     * shows at most 21 tabs.
     */
    private List<HomePageTabItem> initTabItem() {
        List<HomePageTabItem> list = new ArrayList<HomePageTabItem>();

        list.add(getHomePageTabItem(R.id.homepage_bill, R.drawable.homepage_bill, R.string.homepage_bill));
        list.add(getHomePageTabItem(R.id.homepage_registere, R.drawable.homepage_registere, R.string.homepage_registere));
        list.add(getHomePageTabItem(R.id.homepage_pay,R.drawable.homepage_pay,R.string.homepage_pay));
        list.add(getHomePageTabItem(R.id.homepage_checkandtest, R.drawable.homepage_checkandtest, R.string.homepage_checkandtest));
        list.add(getHomePageTabItem(R.id.homepage_cost,R.drawable.homepage_cost,R.string.homepage_cost));
        list.add(getHomePageTabItem(R.id.homepage_record, R.drawable.homepage_record, R.string.homepage_record));
        list.add(getHomePageTabItem(R.id.homepage_examination_booking, R.drawable.homepage_examination_booking, R.string.homepage_examination_booking));
        list.add(getHomePageTabItem(R.id.homepage_checkup, R.drawable.homepage_checkup, R.string.homepage_checkup));
        list.add(getHomePageTabItem(R.id.homepage_daily_list, R.drawable.homepage_daily_list, R.string.homepage_daily_list));
        // QR sign-in and satisfaction tabs are added only under this package name.
        if (mActivity.getPackageName().equals("com.valdavel.doctor")){
            list.add(getHomePageTabItem(R.id.homepage_qrcode, R.drawable.homepage_qrcode, R.string.homepage_qrcode));
            list.add(getHomePageTabItem(R.id.homepage_satisfaction,R.drawable.homepage_satisfaction,R.string.homepage_satisfaction));
        }
        list.add(getHomePageTabItem(R.id.homepage_doctor_duty,R.drawable.homepage_doctor_duty,R.string.homepage_doctor_duty));
        list.add(getHomePageTabItem(R.id.homepage_wait_doctor,R.drawable.homepage_wait_doctor,R.string.homepage_wait_doctor));
        // The health-card tab is added only under the other package name, the same one under which
        // checkHealthCardStatus makes a real request.
        if (mActivity.getPackageName().equals("com.valdavel.doctorQH")){
            list.add(getHomePageTabItem(R.id.homepage_health_card, R.drawable.homepage_health_card, R.string.homepage_health_card));
        }
        // The report tab needs role equal to "01"; a null or empty role fails the check.
        if (!TextUtils.isEmpty(role) && TextUtils.equals(role, "01")) {
            list.add(getHomePageTabItem(R.id.homepage_report, R.drawable.homepage_report, R.string.homepage_report));
        }
        list.add(getHomePageTabItem(R.id.homepage_romate_clinic,R.drawable.homepage_romate_clinic,R.string.homepage_romate_clinic));
       // This unbraced if covers only the next statement, the remote-visit tab, which uses the
       // same role test as the report tab.
       if (!TextUtils.isEmpty(role) && TextUtils.equals(role, "01"))

            list.add(getHomePageTabItem(R.id.homepage_remote_visit, R.drawable.ic_remote, R.string.homepage_remote_visit));
        list.add(getHomePageTabItem(R.id.homepage_clinic_guide, R.drawable.clinic_guide, R.string.clinic_guide));
        list.add(getHomePageTabItem(R.id.homepage_unreg, R.drawable.homepage_unreg, R.string.homepage_unreg));
        list.add(getHomePageTabItem(R.id.homepage_hospital_detail,R.drawable.homepage_hospital_detail,R.string.homepage_hospital_detail));
        list.add(getHomePageTabItem(R.id.homepage_hospital_location,R.drawable.homepage_hospital_location,R.string.homepage_hospital_location));
        // The social tab appears only for this exact city code, and only after onResume has read
        // cityCode and a later role change has triggered a rebuild.
        if (!TextUtils.isEmpty(cityCode) && TextUtils.equals(cityCode, "511500")) {
            list.add(getHomePageTabItem(R.id.homepage_social, R.drawable.homepage_social, R.string.homepage_social));
        }
        // The health-record tab is added only under the same package name as the health-card tab.
        if (mActivity.getPackageName().equals("com.valdavel.doctorQH")){
            list.add(getHomePageTabItem(R.id.homepage_health_record,R.drawable.homepage_health_record,R.string.homepage_health_record));
        }
        return list;
    }

    /**
     * Builds one tab from three resource ids. The id becomes the view id that onClick switches on,
     * the label is resolved from the string resource, and the image is set through setDrawable
     * with the extra argument 1.
     */
    private HomePageTabItem getHomePageTabItem(int id, int image, int word) {
        HomePageTabItem item = new HomePageTabItem(id, null, getString(word));
        item.setDrawable(getResources().getDrawable(image), 1);
        return item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same preference file name that requestSignList opens directly, so both read the same
        // values.
        prefs = mActivity.getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Values are re-read on every resume so that changes other screens save to preferences are
        // picked up.
        identity_id = prefs.getString("identyId", null);
        hos_code = prefs.getString("hospital_code", null);
        cityCode = prefs.getString("user_city_code", null);
        token = prefs.getString("token", null);
        // The previous role is held in a local so that a missing stored role does not erase a
        // known one, and so a change can be detected.
        String role = this.role;
        this.role = prefs.getString("role", null);
        if (this.role == null) {
            this.role = role;
        } else {
            // Example: on the first resume with "01" stored, the previous role is null, so the
            // values differ and the grid is rebuilt with the report and remote-visit tabs; a later
            // resume with the same stored value leaves the grid as it is.
            if (this.role != null && !TextUtils.equals(role,this.role)) {
                adapter.setData(initTabItem());
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the helper initialised in onCreateView.
        request.release();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Uses reflection to clear the support Fragment's private child-fragment-manager
            // field, so the next attach does not reuse the manager from the earlier one. If the
            // field does not exist, onDetach throws a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view id, which is the id given to getHomePageTabItem. Most
        // cases wrap the launch in runnables handed to the inherited checkHospitalAndCallback
        // and/or checkUserInfoAndCallback, so the launch happens only if those run it. Launches
        // then call overridePendingTransition(0, 0) to turn off the transition animation.
        switch (v.getId()) {
            case R.id.homepage_bill:
                checkHospitalAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        checkUserInfoAndCallback(new Runnable() {
                            @Override
                            public void run() {
                                // Clears nine booking-selection keys, such as department, area,
                                // date and doctor, so the bill flow starts with no earlier
                                // selection left in preferences.
                                final SharedPreferences.Editor editor = prefs.edit();
                                editor.remove("department_name");
                                editor.remove("area_code");
                                editor.remove("area_name");
                                editor.remove("department_code");
                                editor.remove("treat_date");
                                editor.remove("doctor_code");
                                editor.remove("doctor_name");
                                editor.remove("doctor_zc");
                                editor.remove("doctor_url");
                                // commit writes synchronously, so the removals are stored before
                                // the branch request starts.
                                editor.commit();

                                // gotoBillFlow reads hos_level, logo_url and area_name from
                                // preferences only when it runs, so an area picked in the dialog
                                // is committed first and is the one passed to ChooseActivity.
                                final Runnable gotoBillFlow = new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(mActivity, ChooseActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("hos_level", prefs.getString("hos_level", null));
                                        bundle.putString("logo_url", prefs.getString("logo_url", null));
                                        bundle.putString("area_name", prefs.getString("area_name", null));
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        mActivity.overridePendingTransition(0, 0);
                                    }
                                };
                                // getHospitalAreaList turns every failure into callback(null), so
                                // the empty error method below is not reached from it, and a
                                // failed request still continues into the bill flow with no area.
                                getHospitalAreaList(new Callback2<ArrayList<Branch>>() {
                                    @Override
                                    public void callback(ArrayList<Branch> branches) {
                                        // Example: zero or one branch, or a failed request, goes
                                        // straight to ChooseActivity; three branches show a picker
                                        // dialog first.
                                        if (branches == null || branches.size() < 2) {
                                            gotoBillFlow.run();
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                            builder.setTitle("选择院区");
                                            // The dialog cannot be dismissed by back or an outside
                                            // tap, so the user either picks an area or presses
                                            // cancel, and both paths continue the flow.
                                            builder.setCancelable(false);
                                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // Cancel still continues, with the area keys left
                                                    // cleared.
                                                    gotoBillFlow.run();
                                                }
                                            });

                                            final ChooseHospitalAreaAdapter arrayAdapter = new ChooseHospitalAreaAdapter(getActivity(), branches);
                                            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Branch branch = (Branch) arrayAdapter.getItem(which);
                                                    // Reuses the editor that cleared the keys; the
                                                    // chosen area is committed before gotoBillFlow reads
                                                    // area_name back.
                                                    editor.putString("area_code", branch.area_code);
                                                    editor.putString("area_name", branch.area);
                                                    editor.commit();

                                                    gotoBillFlow.run();
                                                }
                                            });

                                            builder.show();
                                        }
                                    }

                                    @Override
                                    public void error(Object obj) {
                                    }
                                });
                            }
                        });
                    }
                });

                break;
            case R.id.homepage_checkandtest:
                // 检验检查
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        // Identity is re-read from preferences just before the check so the latest
                        // stored id is used, not the one cached at the last resume.
                        identity_id = prefs.getString("identyId", null);
                        // With showDialog false no loading dialog is shown;
                        // CheckHealthCardCallback runs the launch only when the check reports
                        // true, which it always does under the package name without health cards.
                        checkHealthCardStatus(identity_id, false, new CheckHealthCardCallback(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(mActivity, QueryReportActivity.class);
                                // Type 0 opens QueryReportActivity for this tab; the
                                // electronic-bill tab opens the same activity with type 1.
                                intent.putExtra("type", 0);
                                startActivity(intent);
                                mActivity.overridePendingTransition(0, 0);
                            }
                        }));
                    }
                });
                break;
            case R.id.homepage_social:
                // 社保

                checkHospitalAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        checkUserInfoAndCallback(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(mActivity, SocialActivity.class);
                                startActivity(intent);
                                mActivity.overridePendingTransition(0, 0);
                            }
                        });
                    }
                });

                break;
            case R.id.homepage_satisfaction:
                // Satisfaction goes through both gating steps and opens its screen directly;
                // onActivityResult request code 1 opens it too, with a hospital passed in.
                checkHospitalAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        checkUserInfoAndCallback(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(mActivity, SatisfactionActivity.class);
                                startActivity(intent);
                                mActivity.overridePendingTransition(0, 0);
                            }
                        });
                    }
                });
                break;
            case R.id.homepage_checkup:
                //体检费用
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        identity_id = prefs.getString("identyId", null);
                        checkHealthCardStatus(identity_id, false, new CheckHealthCardCallback(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(mActivity, QueryCostActivity.class);
                                // The id extra tells QueryCostActivity which tab opened it; the
                                // checkup, cost, daily-list and record tabs all open this same
                                // activity.
                                intent.putExtra("id", R.id.homepage_checkup);
                                startActivity(intent);
                                mActivity.overridePendingTransition(0, 0);
                            }
                        }));
                    }
                });
                break;
            case R.id.homepage_cost:
                // Unlike checkup, daily list and record, the cost tab opens QueryCostActivity
                // without a health-card check.
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity, QueryCostActivity.class);
                        intent.putExtra("id", R.id.homepage_cost);
                        startActivity(intent);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            case R.id.homepage_daily_list:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        identity_id = prefs.getString("identyId", null);
                        checkHealthCardStatus(identity_id, false, new CheckHealthCardCallback(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(mActivity, QueryCostActivity.class);
                                intent.putExtra("id", R.id.homepage_daily_list);
                                startActivity(intent);
                                mActivity.overridePendingTransition(0, 0);
                            }
                        }));
                    }
                });
                break;
            case R.id.homepage_doctor_duty:
                checkHospitalAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity, DoctorDutyActivity.class);
                        // Hospital code and name come from the inherited getters and are passed as
                        // extras; request code 9 in onActivityResult starts the same screen from
                        // returned extras.
                        intent.putExtra("hospital_code", getHospitalCode());
                        intent.putExtra("hospital_name", getHospitalName());
                        startActivity(intent);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            case R.id.homepage_clinic_guide:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity, ClinicGuideActivity.class);
                        startActivity(intent);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            case R.id.homepage_hzzp:
                checkHospitalAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        checkUserInfoAndCallback(new Runnable() {
                            @Override
                            public void run() {
                                // The request below needs a non-empty identity; getSamApplyInfo
                                // returns without calling back when it is empty, so the tap then
                                // does nothing.
                                identity_id = prefs.getString("identyId", null);
                                getSamApplyInfo(getHospitalCode(), identity_id, new CallBack() {
                                    @Override
                                    public void callback(Object obj) {
                                        // The callback runs only on a successful result, so obj is
                                        // the parsed SamApplyInfo whose type, apply_id and
                                        // ipi_reg_no are forwarded as extras.
                                        HzzpActivity.SamApplyInfo samApplyInfo = (HzzpActivity.SamApplyInfo) obj;
                                        // success
                                        Intent intent = new Intent(mActivity, HzzpActivity.class);
                                        intent.putExtra("type", samApplyInfo.type);
                                        intent.putExtra("apply_id", samApplyInfo.apply_id);
                                        intent.putExtra("ipi_reg_no", samApplyInfo.ipi_reg_no);
                                        // setPackage limits the intent to components in this app's
                                        // own package.
                                        intent.setPackage(mActivity.getPackageName());
                                        startActivity(intent);
                                        mActivity.overridePendingTransition(0, 0);
                                    }
                                });
                            }
                        });
                    }
                });
                break;
            case R.id.homepage_examination_booking:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity, PhysicalAppointmentListActivity.class);
                        startActivity(intent);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            case R.id.homepage_health_card:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity, HealthCardActivity.class);
                        intent.setPackage(mActivity.getPackageName());
                        startActivity(intent);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            case R.id.homepage_qrcode:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity, MipcaActivityCapture.class);
                        // Opens the scanner with FLAG_ACTIVITY_CLEAR_TOP and request code 6; the
                        // scanned text comes back in onActivityResult, which passes it to
                        // requestSignList.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("title", "扫描二维码签到");
                        startActivityForResult(intent, 6);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            case R.id.homepage_record:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        //就诊记录
                        identity_id = prefs.getString("identyId", null);
                        checkHealthCardStatus(identity_id, false, new CheckHealthCardCallback(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(mActivity, QueryCostActivity.class);
                                intent.putExtra("id", R.id.homepage_record);
                                startActivity(intent);
                                mActivity.overridePendingTransition(0, 0);
                            }
                        }));
                    }
                });
                break;
            case R.id.homepage_registere:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity, PatientOrderActivity.class);
                        startActivity(intent);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            case R.id.homepage_pay:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        // 电子票据
                        Intent intent = new Intent(mActivity, QueryReportActivity.class);
                        // Type 1 selects the electronic-bill view of the same activity that
                        // checkandtest opens with type 0.
                        intent.putExtra("type", 1);
                        startActivity(intent);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            case R.id.homepage_hospital_detail:
                // 院区详情
                checkHospitalAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity, HospitalDetailItemActivity.class);
                        intent.putExtra("hospital_code", getHospitalCode());
                        intent.putExtra("hospital_name", getHospitalName());
                        startActivity(intent);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            case R.id.homepage_hospital_location:
                checkHospitalAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity, HospitalInfoActivity.class);
                        intent.putExtra("hospital_code", getHospitalCode());
                        intent.putExtra("hospital_name", getHospitalName());
                        startActivity(intent);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            case R.id.homepage_romate_clinic:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity, WZMainActivity.class);
                        // The remote-clinic screen is limited to this app's package and, unlike
                        // most tabs, is started without overridePendingTransition.
                        intent.setPackage(mActivity.getPackageName());
                        startActivity(intent);
                    }
                });
                break;
            case R.id.homepage_remote_visit:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        //远程就诊记录
                        Intent intent = new Intent(mActivity, RemoteRecordActivity.class);
                        startActivity(intent);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            case R.id.homepage_health_record:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        identity_id = prefs.getString("identyId", null);
                        checkHealthCardStatus(identity_id, false, new CheckHealthCardCallback(new Runnable() {
                            @Override
                            public void run() {
                                // 移动健康档案
                                Intent intent = new Intent(mActivity, HealthRecordActivity.class);
                                intent.setPackage(mActivity.getPackageName());
                                startActivity(intent);
                                mActivity.overridePendingTransition(0, 0);
                            }
                        }));
                    }
                });
                break;
            case R.id.homepage_wait_doctor:
                // Wait-doctor and unregistered-cost search open immediately, with no hospital,
                // user or health-card gating.
                startActivity(new Intent(mActivity, QueryWaitDoctorActivity.class));
                mActivity.overridePendingTransition(0, 0);
                break;
            case R.id.homepage_report:
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity, AchartActivity.class);
                        startActivity(intent);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            case R.id.homepage_unreg:
                startActivity(new Intent(mActivity, QueryCostUnregisterSearchActivity.class));
                mActivity.overridePendingTransition(0, 0);
                break;
            case R.id.homepage_virtual_card:
                checkHospitalAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        checkUserInfoAndCallback(new Runnable() {
                            @Override
                            public void run() {
                                // Looks up the user's virtual card: a card opens its info screen,
                                // while a null result (no card on record) offers to create one.
                                checkPersonVirtualCard(new Callback2<VirtualCard>() {
                                    @Override
                                    public void callback(VirtualCard object) {
                                        if (object != null) {
                                            Intent intent = new Intent(mActivity, VirtualCardInfoActivity.class);
                                            intent.putExtra("name", object.name);
                                            intent.putExtra("card_no", object.card_no);
                                            startActivity(intent);
                                            mActivity.overridePendingTransition(0, 0);
                                        } else {
                                            new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                                                    .setContentText("是否创建虚拟卡！")
                                                    .setConfirmText("立即创建")
                                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                            sweetAlertDialog.dismiss();
                                                            // Creation reports success with the new card, which
                                                            // is opened after a toast; a null card on success
                                                            // does nothing more.
                                                            createPersonVirtualCard(new Callback2<VirtualCard>() {
                                                                @Override
                                                                public void callback(VirtualCard data) {
                                                                    if (data != null) {
                                                                        // 成功
                                                                        Toast.makeText(mActivity, "创建虚拟卡成功！", Toast.LENGTH_LONG).show();
                                                                        Intent intent = new Intent(mActivity, VirtualCardInfoActivity.class);
                                                                        intent.putExtra("name", data.name);
                                                                        intent.putExtra("card_no", data.card_no);
                                                                        startActivity(intent);
                                                                        mActivity.overridePendingTransition(0, 0);
                                                                    }
                                                                }

                                                                @Override
                                                                public void error(Object object) {
                                                                    // A String error is shown as it is; anything else,
                                                                    // null included, is turned into text by
                                                                    // String.valueOf, so null shows as "null".
                                                                    if (object != null && object instanceof String) {
                                                                        // Message what 1 becomes the dialog type in
                                                                        // errorHandler, the same value used for failures
                                                                        // everywhere in this class.
                                                                        errorHandler.obtainMessage(1, object).sendToTarget();
                                                                    } else
                                                                        errorHandler.obtainMessage(1, String.valueOf(object)).sendToTarget();
                                                                }
                                                            });
                                                        }
                                                    })
                                                    .setCancelText("取消")
                                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                        @Override
                                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                            sweetAlertDialog.dismiss();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    }

                                    @Override
                                    public void error(Object object) {
                                        if (object != null && object instanceof String) {
                                            errorHandler.obtainMessage(1, object).sendToTarget();
                                        } else
                                            errorHandler.obtainMessage(1, String.valueOf(object)).sendToTarget();
                                    }
                                });
                            }
                        });
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Sends service S_06051 with the default parameters. Result 1 passes its data on, any other
     * result passes null, which onClick treats as "no card yet", and an unparseable response goes
     * to error. A null callback means no request is made.
     */
    private void checkPersonVirtualCard(final Callback2<VirtualCard> callback) {
        if (callback == null)
            return;
        JsonObject param = DoctorUtil.getHttpDefaultJsonParam(getActivity());
        LogUtil.e("S_06051", "object:" + param);
        httpRequest("http://rmc.example:8088/rmc/mobile/web", param, "S_06051", new HttpRequestCallBackSimple(this) {
            @Override
            public void error(Object object) {
                // Both transport errors and the parse-failure text reach the caller's error
                // handler unchanged.
                callback.error(object);
            }

            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("S_06051", "returnString:" + returnString);
                HttpRequestResult<VirtualCard> result = gson.fromJson(returnString, new TypeToken<HttpRequestResult<VirtualCard>>() {
                }.getType());
                if (result != null) {
                    // A non-1 result is not treated as an error here; it comes back as null so the
                    // caller can offer to create a card.
                    if (result.result == 1)
                        callback.callback(result.data);
                    else
                        callback.callback(null);
                } else
                    error("后台数据解析异常");
            }
        });
    }

    /**
     * Sends service S_06052 to create a virtual card. Unlike the lookup, a non-1 result is
     * reported through error with the server message, or a fallback text when that message is
     * empty.
     */
    private void createPersonVirtualCard(final Callback2<VirtualCard> callback) {
        if (callback == null)
            return;
        JsonObject param = DoctorUtil.getHttpDefaultJsonParam(getActivity());
        LogUtil.e("S_06052", "object:" + param);
        httpRequest("http://rmc.example:8088/rmc/mobile/web", param, "S_06052", new HttpRequestCallBackSimple(this) {
            @Override
            public void error(Object object) {
                callback.error(object);
            }

            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("S_06052", "returnString:" + returnString);
                HttpRequestResult<VirtualCard> result = gson.fromJson(returnString, new TypeToken<HttpRequestResult<VirtualCard>>() {
                }.getType());
                if (result != null) {
                    // Only result 1 delivers the created card; every other outcome goes to error.
                    if (result.result == 1)
                        callback.callback(result.data);
                    else
                        error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                } else
                    error("后台数据解析异常");
            }
        });
    }

    /**
     * Acts only on RESULT_OK and reads extras from data, which it expects to be non-null. Code 6
     * comes from the QR tab; codes 1, 7, 8 and 9 expect hospital_code and hospital_name extras and
     * open satisfaction, hospital detail, hospital info and doctor duty respectively.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 1:
                    String hosCode = data.getStringExtra("hospital_code");
                    String hosName = data.getStringExtra("hospital_name");

                    Intent intent = new Intent(mActivity, SatisfactionActivity.class);
                    intent.putExtra("hospital_name", hosName);
                    intent.putExtra("hospital_code", hosCode);
                    startActivity(intent);
                    mActivity.overridePendingTransition(0, 0);
                    break;
                case 6:
                    Bundle bundle = data.getExtras();
                    // The scanner returns its decoded text under the "result" key.
                    String result = bundle.getString("result");
                    requestSignList(result);
                    break;
                case 7:
                    Intent intent3 = new Intent(mActivity, HospitalDetailItemActivity.class);
                    intent3.putExtra("hospital_code", data.getStringExtra("hospital_code"));
                    intent3.putExtra("hospital_name", data.getStringExtra("hospital_name"));
                    startActivity(intent3);
                    mActivity.overridePendingTransition(0, 0);
                    break;
                case 8:
                    Intent intent4 = new Intent(mActivity, HospitalInfoActivity.class);
                    intent4.putExtra("hospital_code", data.getStringExtra("hospital_code"));
                    intent4.putExtra("hospital_name", data.getStringExtra("hospital_name"));
                    startActivity(intent4);
                    mActivity.overridePendingTransition(0, 0);
                    break;
                case 9:
                    Intent intent5 = new Intent(mActivity, DoctorDutyActivity.class);
                    intent5.putExtra("hospital_code", data.getStringExtra("hospital_code"));
                    intent5.putExtra("hospital_name", data.getStringExtra("hospital_name"));
                    startActivity(intent5);
                    mActivity.overridePendingTransition(0, 0);
                    break;
            }
        }
    }

    // 请求签到列表，logo_info 为扫描二维码所得内容
    private void requestSignList(String logo_info) {

        // An empty or null scan shows an error dialog (type 1) and sends no request.
        if (TextUtils.isEmpty(logo_info)) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = "二维码扫描失败，请重新扫描！";
            errorHandler.sendMessage(msg);
            return;
        }
        JsonObject logo = null;
        // Gson throws on text that is not a JSON object; the exception is caught and logo stays
        // null, so plain-text codes are still sent, just as raw text.
        try {
            logo = gson.fromJson(logo_info, JsonObject.class);
        } catch (Exception e) {
            logo = null;
        }
        // hosCode is empty when there is no parsed object, no hos_code member or a JSON null
        // there; an empty hosCode later makes submitQRCode return without sending.
        final String hosCode = (logo == null || logo.get("hos_code") == null || logo.get("hos_code").isJsonNull()) ? "" : logo.get("hos_code").getAsString();
        // Identity is read directly from the preference file at request time rather than from the
        // cached field.
        final String identy_id = mActivity.getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE)
                .getString("identyId", null);

        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(getActivity());
        jsonObject.addProperty("identy_id", identy_id);
        jsonObject.add("san_info", logo);
        // This branch sets the final san_info: the parsed object when parsing succeeded, otherwise
        // the raw scanned string, because adding a member replaces any earlier one with the same
        // name.
        if (logo == null) {
            jsonObject.addProperty("san_info", logo_info);
        } else {
            jsonObject.add("san_info", logo);
        }
        jsonObject.addProperty("sys_type", "android");
        jsonObject.addProperty("token", token);
        httpRequest("http://rmc.example:8088/rmc/mobile/web", jsonObject, "S_01017", new HttpRequestCallBackSimple(HomePageFragment.this) {
            @Override
            public void onReturnString(String returnString) {

                final HttpRequestResult<ResultSignItem> returnData = gson.fromJson(returnString, new TypeToken<HttpRequestResult<ResultSignItem>>() {
                }.getType());

                if (returnData != null) {
                    // Needs result 1 and a non-empty data_list; an empty list is reported like a
                    // failure, with the server message or a fallback.
                    if (returnData.result == 1 && returnData.data_list != null && !returnData.data_list.isEmpty()) {
                        // The list dialog is built via runOnUiThread so it is shown on the UI
                        // thread whatever thread delivers the response.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showSignList(returnData.data_list, identy_id, hosCode);
                            }
                        });
                    } else {
                        error(TextUtils.isEmpty(returnData.message) ? "失败" : returnData.message);
                    }
                } else {
                    error("后台数据解析异常");
                }

            }
        });
    }

    /**
     * Shows the sign-in choices as a single-choice dialog that can only be left by picking an item
     * or pressing cancel; picking submits that registration for the captured identity and
     * hospital.
     */
    private void showSignList(final ArrayList<ResultSignItem> data, final String identy_id, final String hosCode) {
        if (data == null && data.size() == 0) return;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mActivity);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle("请选择签到医生");

        builder.setCancelable(false);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // ArrayAdapter renders each item with toString, which returns reigste_info, in the
        // platform single-choice row layout.
        final ArrayAdapter<ResultSignItem> arrayAdapter = new ArrayAdapter<ResultSignItem>(mActivity, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.addAll(data);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ResultSignItem item = arrayAdapter.getItem(which);
                // Sends the chosen item's registe_id together with the identity and hospital code
                // captured when the scan was processed.
                submitQRCode(identy_id, item.registe_id, hosCode);

            }
        });
        builder.show();
    }

    /**
     * Returns silently when identity, registration id or hospital code is empty, so a scan without
     * hos_code ends here with no message.
     */
    private void submitQRCode(String identy_id, String registe_id, String hos_code) {
        if (TextUtils.isEmpty(identy_id) || TextUtils.isEmpty(registe_id) || TextUtils.isEmpty(hos_code)) {
            return;
        }
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(getActivity());
        jsonObject.addProperty("identy_id", identy_id);
        jsonObject.addProperty("hos_code", hos_code);
        jsonObject.addProperty("registe_id", registe_id);
        jsonObject.addProperty("token", token);
        httpRequest("http://rmc.example:8088/rmc/mobile/web", jsonObject, "T_01018", new HttpRequestCallBackSimple(HomePageFragment.this) {
            @Override
            public void onReturnString(String returnString) {
                Result result = gson.fromJson(returnString, new TypeToken<Result>() {
                }.getType());
                if (result != null) {
                    Message msg = new Message();
                    // what 2 on success and 1 otherwise; errorHandler uses the value as the dialog
                    // type, and both cases show the server message, or a fallback text when it is
                    // empty.
                    if (result.result == 1) {
                        msg.what = 2;
                    } else {
                        msg.what = 1;
                    }
                    msg.obj = TextUtils.isEmpty(result.message) ? "失败" : result.message;

                    errorHandler.sendMessage(msg);
                } else {
                    // A response that parses to null is reported through error with a network
                    // message.
                    error("网络异常,请检查网络设置!");
                }
            }
        });
    }

    //签到提交结果
    private class Result {
        /**
         * Gson fills these fields by their names from the submit response: a numeric result and a
         * message.
         */
        int result;
        String message;
    }

    //签到项目返回结果
    private class ResultSignItem implements HttpRequestResult.DataCheck {
        /**
         * registe_id is what submitQRCode sends; reigste_info is the label users see in the choice
         * dialog.
         */
        String registe_id;
        String reigste_info;

        @Override
        public String toString() {
            // ArrayAdapter calls this to get each row's text, so a null reigste_info gives an
            // empty-looking row.
            return reigste_info;
        }

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    /**
     * BaseAdapter over a list of ResultSignItem that shows each item's reigste_info in a
     * list_appointment_item row, keeping a ViewHolder in the row's tag so recycled rows skip
     * findViewById.
     */
    class AppointmentAdapter extends BaseAdapter {

        private ViewHolder holder;
        private Context mContext;
        private LayoutInflater inflater;
        private ArrayList<ResultSignItem> appointments;

        public AppointmentAdapter(Context mContext, ArrayList<ResultSignItem> dates) {
            super();
            this.mContext = mContext;
            this.appointments = dates;
            this.inflater = LayoutInflater.from(this.mContext);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh holder is created on each call but replaced by the tagged one whenever a
            // recycled view is passed in.
            holder = new ViewHolder();
            final ResultSignItem item = (ResultSignItem) getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_appointment_item, parent, false);
                holder.description = (TextView) convertView.findViewById(R.id.description);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Text is set only when the holder, item and info are all present; otherwise a
            // recycled row keeps whatever text it showed before.
            if (holder.description != null && item != null && item.reigste_info != null) {
                holder.description.setText(TextUtils.isEmpty(item.reigste_info) ? "" : item.reigste_info);
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // Count and items come straight from the list passed in the constructor, so that list
            // must be non-null.
            return appointments.size();
        }

        @Override
        public Object getItem(int position) {
            return appointments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item id is the position itself.
            return position;
        }

        public class ViewHolder {
            public TextView description; //文本
        }
    }

    /**
     * Page-change listener whose three callbacks all have empty bodies.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    // 健康卡状态检查
    public void checkHealthCardStatus(String id, boolean showDialog, CallBack callBack) {
        // Under any package name other than this one the callback gets true at once, with no web
        // call, so health-card gating passes there even for a null id.
        if (!mActivity.getPackageName().equals("com.valdavel.doctorQH")) {
            if (callBack != null)
                callBack.callback(true);
            return;
        }
        // Builds the two web-service arguments: arg0 is the status header and arg1 the status
        // content for the given id.
        List<WebServiceUtil.Param> data = new ArrayList<WebServiceUtil.Param>(2);
        data.add(new WebServiceUtil.Param("arg0", HealthCardUtil.getStatusHeader()));
        data.add(new WebServiceUtil.Param("arg1", HealthCardUtil.getStatusContent(id)));
        // CheckStatusCallBack turns the reply into true, false or null for callBack, optionally
        // wrapping the call in the loading dialog.
        HealthCardUtil.callWebService(mActivity, data, new CheckStatusCallBack(callBack, showDialog));
    }

    /**
     * Adapts a health-card check result to a Runnable: Boolean true runs it, null shows a
     * service-error toast, and any other value shows a toast saying no health card has been
     * applied for.
     */
    private class CheckHealthCardCallback implements CallBack {
        Runnable runnable;

        public CheckHealthCardCallback(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void callback(Object object) {
            if (object == null) {
                Toast.makeText(mActivity, "服务调用异常，请重试！", Toast.LENGTH_LONG).show();
            } else if (Boolean.TRUE.equals(object)) {
                runnable.run();
            } else {
                Toast.makeText(mActivity, "对不起，您还没有申请居民健康卡，此项功能不能使用！", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends service S_12007 with hospital code, identity and token. Only result 1 reaches
     * callBack, with the parsed SamApplyInfo; a failing result, a parse failure or a transport
     * error go to error instead, and an empty identity sends nothing at all.
     */
    private void getSamApplyInfo(String hos_code, String identy_id, final CallBack callBack) {
        if (TextUtils.isEmpty(identy_id))
            return;
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(getActivity());
        jsonObject.addProperty("hos_code", hos_code);
        jsonObject.addProperty("identy_id", identy_id);
        jsonObject.addProperty("token", token);
        LogUtil.e("S_12007", jsonObject.toString());
        httpRequest("http://rmc.example:8088/rmc/mobile/web", jsonObject, "S_12007", new HttpRequestCallBackSimple(this) {

            @Override
            public void error(Object object) {
                // Error handling is left entirely to the base callback class.
                super.error(object);

            }

            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("S_12007", returnString);
                HttpRequestResult<HzzpActivity.SamApplyInfo> result = gson.fromJson(returnString
                        , new TypeToken<HttpRequestResult<HzzpActivity.SamApplyInfo>>() {
                        }.getType());
                if (result != null) {
                    // The caller casts the delivered object to SamApplyInfo, so only the parsed
                    // data may be passed here.
                    if (result.result == 1) {
                        if (callBack != null)
                            callBack.callback(result.data);
                    } else {
                        error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    }
                } else
                    error("网络异常,请检查网络设置!");
            }
        });
    }

    /**
     * Sends service S_00102 with isRegiste "1" and the hos_code read in onResume, and passes the
     * branch list to the callback. Every failure path ends in callback(null), so the caller always
     * gets exactly one answer.
     */
    private void getHospitalAreaList(final Callback2<ArrayList<Branch>> callback) {
        if (callback == null)
            return;
        JsonObject jsonObject = DoctorUtil.getHttpDefaultJsonParam(getActivity());
        jsonObject.addProperty("isRegiste", "1");
        jsonObject.addProperty("hos_code", hos_code);
        httpRequest("http://rmc.example:8088/rmc/mobile/web", jsonObject, "S_00102", new HttpRequestCallBackSimple(this) {

            @Override
            public void error(Object object) {
                LogUtil.e("httpRequest", "S_00102 error:" + object);
                // Because this override replaces error, the error calls inside onReturnString
                // below also end here as callback(null).
                callback.callback(null);
            }

            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("httpRequest", "S_00102 returnString:" + returnString);
                HttpRequestResult<Branch> result = gson.fromJson(returnString, new TypeToken<HttpRequestResult<Branch>>() {
                }.getType());
                if (result == null) {
                    error("后台数据解析异常");
                } else if (result.result == 1) {
                    // data_list may itself be null or short; the bill flow treats fewer than two
                    // branches as "no choice needed".
                    callback.callback(result.data_list);
                } else {
                    error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                }
            }
        });
    }

    /**
     * Web-service callback that wraps the loading dialog around the call when showDialog is set
     * and turns the health-card reply into true, false or null for the wrapped CallBack.
     */
    private class CheckStatusCallBack implements HttpRequestCallBack {

        CallBack callBack;
        private boolean showDialog;

        public CheckStatusCallBack(CallBack callBack, boolean showDialog) {
            super();
            this.callBack = callBack;
            this.showDialog = showDialog;
        }

        @Override
        public void beforeRequest() {
            // loadDialog is inherited; it is shown here and dismissed in afterRequest only when
            // showDialog is set.
            if (showDialog)
                loadDialog.show();
        }

        @Override
        public boolean afterRequest() {
            if (showDialog)
                loadDialog.dismiss();
            return false;
        }

        @Override
        public void onReturnString(String returnString) {
            boolean result = false;
            try {
                // Parses the reply as a Status under the "ehc_cardinfo" key.
                HealthCardResult<HealthCardActivity.Status> healthCardResult = new HealthCardResult<HealthCardActivity.Status>(HealthCardActivity.Status.class, returnString, "ehc_cardinfo");
                // Example: ehc_card_status "1" gives true, while "0", a missing status or missing
                // data give false.
                result = healthCardResult.data != null && "1".equalsIgnoreCase(healthCardResult.data.ehc_card_status);
            } catch (Exception e) {
                // A parsing exception yields null rather than false, so CheckHealthCardCallback
                // shows the service-error toast instead of the no-card message.
                if (callBack != null)
                    callBack.callback(null);
                return;

            }
            if (callBack != null)
                callBack.callback(result);
        }

        @Override
        public void error(Object object) {
            // A transport error also yields null, which is treated the same as a parse failure.
            if (callBack != null)
                callBack.callback(null);
        }
    }

}
