/*
 * Shows the home tab's search screen with three entries, each launching a separate activity with
 * no transition animation. The drug and treatment entries pass through two nested checks, hospital
 * first and then user info, while the bed entry passes through the hospital check only. In each
 * case the launch itself sits in the innermost Runnable handed to those base class methods.
 * onActivityResult relaunches the same activities when a request coded 1, 2 or 3 returns
 * RESULT_OK, and on detach the support Fragment's child fragment manager field is cleared by
 * reflection.
 */
package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.DrugPriceActivity;
import com.valdavel.doctorQH.activity.HospitalBedDetailActivity;
import com.valdavel.doctorQH.activity.TreatPriceActivity;
import com.valdavel.doctorQH.fragment.base.BaseFragment;

import java.lang.reflect.Field;

/**
 * 首页 我的搜索
 */
public class SearchFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request codes matched in onActivityResult; each one maps to one of the three target
     * activities.
     */
    private static final int DRUG_PRICE = 1;
    private static final int TREAT_PRICE = 2;
    private static final int BED_DETAIL = 3;

    private SharedPreferences prefs;

    /**
     * Read once per onActivityCreated from the app's private preferences file; it stays null when
     * no hospital_code entry was ever stored.
     */
    private String hos_code;

    /**
     * Host captured in onAttach and used by every launch and transition override below, so the
     * host must be an AppCompatActivity or the cast throws.
     */
    private AppCompatActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefs = mActivity.getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        hos_code = prefs.getString("hospital_code", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hometab_search, container, false);
        // All three rows route to onClick, which tells them apart by view id.
        view.findViewById(R.id.search_bed_price).setOnClickListener(this);
        view.findViewById(R.id.search_drug_price).setOnClickListener(this);
        view.findViewById(R.id.search_treat_price).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_drug_price:
                // The launch is nested two Runnables deep: the outer one is given to the hospital
                // check and, when it runs, hands the inner one to the user info check.
                checkHospitalAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        checkUserInfoAndCallback(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(mActivity, DrugPriceActivity.class);
                                startActivity(intent);
                                // Passing 0 for both the enter and exit animations makes the new
                                // activity appear without a transition.
                                mActivity.overridePendingTransition(0, 0);
                            }
                        });
                    }
                });
                break;
            case R.id.search_treat_price:
                checkHospitalAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        checkUserInfoAndCallback(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(mActivity, TreatPriceActivity.class);
                                startActivity(intent);
                                mActivity.overridePendingTransition(0, 0);
                            }
                        });

                    }
                });
                break;
            // Bed detail skips the user info check, so only the hospital check gates it.
            case R.id.search_bed_price:
                checkHospitalAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity, HospitalBedDetailActivity.class);
                        startActivity(intent);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case DRUG_PRICE:
                // Any other result code, such as RESULT_CANCELED, leaves the user on this screen.
                if (resultCode == Activity.RESULT_OK) {
                    startActivity(new Intent(mActivity, DrugPriceActivity.class));
                    mActivity.overridePendingTransition(0, 0);
                }
                break;
            case TREAT_PRICE:
                if (resultCode == Activity.RESULT_OK) {
                    startActivity(new Intent(mActivity, TreatPriceActivity.class));
                    mActivity.overridePendingTransition(0, 0);
                }
                break;
            case BED_DETAIL:
                if (resultCode == Activity.RESULT_OK) {
                    startActivity(new Intent(mActivity, HospitalBedDetailActivity.class));
                    mActivity.overridePendingTransition(0, 0);
                }
                break;
            // Request codes other than 1 to 3 are ignored.
            default:
                break;
        }
    }

    // 通过反射清空子FragmentManager的引用
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // This runs after super.onDetach. It looks up the private mChildFragmentManager field
            // on the support Fragment class and nulls it on this instance. If the field name is
            // absent or cannot be written, the checked exception is rethrown unchecked, so
            // detaching itself throws.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
