package com.valdavel.doctorQH.activity;

import android.os.Bundle;
import android.view.View;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.fragment.ChooseDepartMentFragment;

/**
 * 选择科室：承载 ChooseDepartMentFragment，extras（hospital_name、hospital_code、
 * startActivityForResult）即为它的参数；选中后由 fragment 返回 RESULT_OK。
 */
public class SubscribeDepartmentActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        initTitleBar(getString(R.string.subscribe_department_title));
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            ChooseDepartMentFragment fragment = new ChooseDepartMentFragment();
            fragment.setArguments(args == null ? new Bundle() : args);
            getSupportFragmentManager().beginTransaction().add(R.id.subscribe_doctor_list, fragment).commit();
        }
    }


    public void onCancelEvent(View view) {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }
}
