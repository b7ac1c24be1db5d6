package com.valdavel.doctorQH.activity;

import android.os.Bundle;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.fragment.AddFamilyQueryFragment;

/**
 * 添加家庭成员：先显示 AddFamilyQueryFragment（查询），查到后它把 AddFamilyConfirmFragment
 * 加到同一容器 subscribe_doctor_list 中，确认发送后由后者关闭本界面。
 */
public class AddFamilyActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        initTitleBar(getString(R.string.add_family_title));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.subscribe_doctor_list, new AddFamilyQueryFragment()).commit();
        }
    }
}
