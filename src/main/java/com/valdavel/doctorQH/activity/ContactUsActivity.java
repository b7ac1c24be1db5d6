/*
 * Shows a contact screen whose phone entry asks for confirmation and then places a call to the
 * number in resources. When the running package name equals the fixed package string, onCreate
 * replaces the phone label with a name and clears the number, and clicks on that entry do nothing.
 * Call failures from a missing dialer are shown as a short toast.
 */
package com.valdavel.doctorQH.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;

public class ContactUsActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        // The same comparison gates the click handler, so the text and the disabled dialing stay
        // in step.
        if (getPackageName().equals("com.valdavel.doctorQH")) {
            ((TextView) findViewById(R.id.contact_us_phone)).setText("示例机构");
            ((TextView) findViewById(R.id.contact_us_phone_no)).setText("");
        }
        initActionBar();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        View customView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ((Toolbar) customView.getParent()).setContentInsetsAbsolute(0, 0);
        TextView title_text = (TextView) customView.findViewById(R.id.title_text);
        title_text.setText(R.string.more_phone);
    }

    public void onCancelEvent(View view) {
        finish();
        this.overridePendingTransition(0, 0);
    }

    public void onClickEvent(View view) {
        if (view.getId() == R.id.contact_us_phone) {
            // Dialing is skipped entirely for this package, matching the cleared number set in
            // onCreate.
            if (getPackageName().equals("com.valdavel.doctorQH")) {
                return;
            }
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(String.format("确定拨打:%s?", getString(R.string.more_phonenumber)))
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                            String number = String.format("tel:%s", getString(R.string.more_phonenumber));
                            // ACTION_CALL dials directly rather than opening the dialer, after the
                            // user confirms in the dialog.
                            Intent mIntent = new Intent(Intent.ACTION_CALL);
                            mIntent.setData(Uri.parse(number));
                            try {
                                startActivity(mIntent);
                            } catch (ActivityNotFoundException a) {
                                Toast.makeText(ContactUsActivity.this, "手机不支持拨打电话", Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setCancelText("取消")
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    })
                    .show();

        }
    }
}
