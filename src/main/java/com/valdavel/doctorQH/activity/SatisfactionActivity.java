/*
 * Entry screen for satisfaction surveys: it shows the current hospital in the title bar, lets the
 * user pick another hospital and opens the survey screen for the chosen type. The hospital code
 * and name start from shared preferences and are replaced by the result of ChooseHospitalActivity.
 * Each survey launch passes the current pair along with a type code and title.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;

public class SatisfactionActivity extends BaseAppCompatActivity {

    private SharedPreferences prefs;
    private String hos_code, hos_name;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_satisfaction);

        prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
        // Both values are null when nothing has been saved yet; null is then shown as the title
        // and passed on to the survey.
        hos_code = prefs.getString("hospital_code", null);
        hos_name = prefs.getString("hospital_name", null);

        initActionBar();
    }

    public void onCancelEvent(View view) {
        this.finish();
        overridePendingTransition(0, 0);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.layout_title_back_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        actionBar.setCustomView(mCustomView, lp);
        Toolbar parent = (Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        title = (TextView) mCustomView.findViewById(R.id.title_text);
        // The disabled title is display only; INVISIBLE hides the confirm button while keeping its
        // space in the bar.
        title.setEnabled(false);
        title.setText(hos_name);

        ImageButton mConfirm = (ImageButton) mCustomView.findViewById(R.id.title_confirm);
        mConfirm.setVisibility(View.INVISIBLE);
    }

    public void onSelectEvent(View view) {
        Intent intent = new Intent(this, ChooseHospitalActivity.class);
        intent.putExtra("startActivityForResult", true);
        // Request code 1 is the only one onActivityResult handles; the boolean extra travels with
        // the request.
        startActivityForResult(intent, 1);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A pick updates only the fields and title of this screen and nothing is written back to
        // preferences, so a new instance starts again from the saved hospital; a cancelled pick
        // leaves everything as it was.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                hos_name = data.getStringExtra("hospital_name");
                hos_code = data.getStringExtra("hospital_code");
                title.setText(hos_name);
            }
        }
    }

    public void onClickEvent(View view) {
        String s_type = null, s_title = null;
        // Maps the tapped view to a survey type code: out-patient "01", in-hospital "02", public
        // "09". Any other id leaves both values null, and the survey screen still opens with them.
        switch (view.getId()) {
            case R.id.satisfaction_out_patient:
                s_type = "01";
                s_title = "门诊患者满意度调查";
                break;
            case R.id.satisfaction_in_hospital:
                s_type = "02";
                s_title = "住院患者满意度调查";
                break;
            case R.id.satisfaction_public:
                s_type = "09";
                s_title = "公众满意度调查";
                break;
        }
        Intent intent = new Intent(this, SatisfactionInHospitalActivity.class);
        intent.putExtra("s_type", s_type);
        intent.putExtra("s_title", s_title);
        intent.putExtra("hospital_code", hos_code);
        intent.putExtra("hospital_name", hos_name);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
}
