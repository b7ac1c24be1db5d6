/*
 * Shows the "more" tab: a version label and rows whose clicks open other activities, share a text,
 * or log the user out. mActivity is set in onAttach, and onCreate and onCreateView use it; the
 * fragment lifecycle calls both after onAttach. prefs and identy_id are read in onCreate and feed
 * the logout path. Logging out runs PushAgentTask, which shows loadDialog, removes the push alias
 * off the UI thread, then clears the stored user keys through goExit. Several rows and texts
 * depend on which of two package names the app runs under, and the last three public methods open
 * an external client by URI, or its store page when it is absent.
 */
package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.AboutUstActivity;
import com.valdavel.doctorQH.activity.ContactUsActivity;
import com.valdavel.doctorQH.activity.DownloadUrlActivity;
import com.valdavel.doctorQH.activity.FeedBackActivity;
import com.valdavel.doctorQH.activity.HomePageActivity;
import com.valdavel.doctorQH.activity.HospitalDetailItemWebActivity;
import com.valdavel.doctorQH.activity.LogoutActivity;
import com.valdavel.doctorQH.fragment.base.BaseFragment;
import com.umeng.message.PushAgent;
import com.umeng.message.proguard.k;

import java.lang.reflect.Field;

import org.json.JSONException;

public class MoreFragment extends BaseFragment implements View.OnClickListener {

    private TextView more_currentversion;
    /**
     * Built in onCreateView and shared with PushAgentTask, which shows it before the background
     * work and dismisses it afterwards; it is not cancelable, so the user cannot close it while
     * logout runs.
     */
    private SweetAlertDialog loadDialog;
    private SharedPreferences prefs;
    /**
     * Read once in onCreate and passed as the push alias to PushAgentTask; when it is null,
     * doInBackground skips the alias removal.
     */
    private String identy_id;
    private AppCompatActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be an AppCompatActivity, otherwise it throws
        // ClassCastException at attach time.
        this.mActivity = (AppCompatActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadDialog = new SweetAlertDialog(mActivity, SweetAlertDialog.PROGRESS_TYPE);
        loadDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        loadDialog.setCancelable(false);
        View view = inflater.inflate(R.layout.fragment_hometab_more, container, false);
        more_currentversion = (TextView) view.findViewById(R.id.more_currentversion);
        //获取包管理器
        PackageManager pm = mActivity.getPackageManager();

        //获取包信息
        PackageInfo info;
        try {
            // Flags 0 asks for no extra details; only versionName is used, so an app_name of "X"
            // and a versionName of "2.3" give the label "X 2.3".
            info = pm.getPackageInfo(mActivity.getPackageName(), 0);
            more_currentversion.setText(String.format("%s %s", getString(R.string.app_name),
                    info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // getPackageInfo on the app's own package name is not expected to fail, but if it
            // does, the label falls back to version "1.0".
            more_currentversion.setText(String.format("%s %s", getString(R.string.app_name),
                    "1.0"));
        }
        view.findViewById(R.id.more_satisfaction).setOnClickListener(this);
        view.findViewById(R.id.more_phone).setOnClickListener(this);
        view.findViewById(R.id.more_aboutus).setOnClickListener(this);
        view.findViewById(R.id.user_manual).setOnClickListener(this);
        view.findViewById(R.id.more_grade).setOnClickListener(this);
        view.findViewById(R.id.more_share).setOnClickListener(this);
        view.findViewById(R.id.more_exit).setOnClickListener(this);
        view.findViewById(R.id.more_cancel).setOnClickListener(this);
        // Under any package name other than the one checked here, the user manual and about-us
        // rows are hidden together with their dividers, so their click listeners never fire.
        if (!mActivity.getPackageName().equals("com.valdavel.doctor")) {
            view.findViewById(R.id.user_manual_divider).setVisibility(View.GONE);
            view.findViewById(R.id.user_manual).setVisibility(View.GONE);
            view.findViewById(R.id.more_aboutus_divider).setVisibility(View.GONE);
            view.findViewById(R.id.more_aboutus).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This preferences file and mode are the same ones that goExit and PushAgentTask later
        // edit, so the logout removals act on the keys read here.
        prefs = mActivity.getSharedPreferences("com.valdavel.doctorQH", Context.MODE_PRIVATE);
        identy_id = prefs.getString("identyId", null);
    }

    /**
     * 利用反射将mChildFragmentManager置空
     */
    @Override
    public void onDetach() {
        // A missing field or an access failure is rethrown as RuntimeException, so any such
        // failure surfaces as a crash during detach instead of being ignored.
        super.onDetach();
        try {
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
        Intent intent;
        // Ids not listed here fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.more_cancel:
                // Only when checkUserInfo() returns true does the logout activity start; otherwise
                // the click is ignored with no message.
                if (checkUserInfo()) {
                    intent = new Intent(mActivity, LogoutActivity.class);
                    mActivity.startActivity(intent);
                    // Passing 0 for both animations switches off the enter and exit transition;
                    // every row that opens an activity does the same.
                    mActivity.overridePendingTransition(0, 0);
                }

                break;
            case R.id.more_exit:
                if (checkUserInfo()) {
                    // The logout work goes through an AsyncTask so that the push alias removal
                    // runs off the UI thread while loadDialog is shown.
                    new PushAgentTask().execute(identy_id);
                } else {
                    Toast.makeText(mActivity, "当前处于游客模式，无法退出！", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.more_grade:
                intent = new Intent(mActivity, DownloadUrlActivity.class);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(0, 0);
                break;
            case R.id.more_phone:
                intent = new Intent(mActivity, ContactUsActivity.class);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(0, 0);
                break;
            case R.id.more_satisfaction:
                // The Runnable is handed to checkUserInfoAndCallback, and that base method decides
                // whether and when the feedback activity opens.
                checkUserInfoAndCallback(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity, FeedBackActivity.class);
                        mActivity.startActivity(intent);
                        mActivity.overridePendingTransition(0, 0);
                    }
                });
                break;
            case R.id.more_aboutus:
                intent = new Intent(mActivity, AboutUstActivity.class);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(0, 0);
                break;
            case R.id.more_share:
                String text = "";
                // The share text is chosen by the running package name, so each build shares its
                // own download message.
                if (mActivity.getPackageName().equals("com.valdavel.doctorQH")) {
                    text = "为您推荐“健康青海”客户端,Android下载地址为:http://www.pgyer.com/YklF,iOS下载地址为:http://www.pgyer.com/vIdQ";
                } else if (mActivity.getPackageName().equals("com.valdavel.doctor")) {
                    text = "为您推荐“易健康”客户端,Android下载地址为:http://www.pgyer.com/TcZc,iOS下载地址为:http://www.pgyer.com/DLlw";
                }
                Intent intent1 = new Intent(Intent.ACTION_SEND);
                intent1.setType("text/plain");
                intent1.putExtra(Intent.EXTRA_SUBJECT, mActivity.getResources().getString(R.string.app_name));
                intent1.putExtra(Intent.EXTRA_TEXT, text);
                // createChooser makes the system show the app picker on every share instead of
                // reusing a default target.
                startActivity(Intent.createChooser(intent1, "分享"));
                break;
            case R.id.user_manual:
                intent = new Intent(mActivity, HospitalDetailItemWebActivity.class);
                intent.putExtra("title", "用户操作指南");
                String user_manual_content_url = null;
                // The page URL depends on the package name; when neither name matches, the URL
                // stays null and the else branch below shows a toast instead of opening the page.
                if (mActivity.getPackageName().equals("com.valdavel.doctor")) {
                    user_manual_content_url = "http://app.server.example:8088/rmc/czsc_sc.htm";
                } else if (mActivity.getPackageName().equals("com.valdavel.doctorQH")) {
                    user_manual_content_url = "http://app.server.example:8088/rmc/yhzn_qh.htm";
                }
                if (!TextUtils.isEmpty(user_manual_content_url)) {
                    intent.putExtra("content_url", user_manual_content_url);
                    mActivity.startActivity(intent);
                    mActivity.overridePendingTransition(0, 0);
                } else {
                    Toast.makeText(mActivity, "当前版本不支持该功能！", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void goExit() {
        // Removes every stored login key, including identyId, which onPostExecute has already
        // removed; removing a missing key has no effect.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("has_login");
        editor.remove("user_name");
        editor.remove("identyId");
        editor.remove("user_phone");
        editor.remove("user_sex");
        editor.remove("user_age");
        editor.remove("role");
        editor.remove("user_id");
        // commit() writes synchronously on the calling thread, which here is the UI thread; its
        // boolean result is not checked.
        editor.commit();
        Toast.makeText(mActivity, "退出成功，当前处于游客模式！", Toast.LENGTH_LONG).show();
        // getActivity() returns null after detach, and instanceof is false for null, so the
        // refresh is skipped in that case instead of throwing.
        if (getActivity() instanceof HomePageActivity) {
            ((HomePageActivity) getActivity()).updateMessage();
        }
    }

    /**
     * PushAgent exit process
     */
    class PushAgentTask extends AsyncTask<String, Void, Void> {
        /**
         * Keeps the alias passed to execute, that is, identy_id at the time of the click.
         */
        String agent;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadDialog.setTitleText("退出登录中...");
            loadDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Only the first parameter is read, so execute must be called with at least one
            // argument.
            agent = params[0];
            if (agent != null) {
                PushAgent mPushAgent = PushAgent.getInstance(mActivity.getApplicationContext());
                try {
                    // Removes the push alias of the given type for this device, so that messages
                    // sent to that alias no longer reach it.
                    mPushAgent.removeAlias(agent, "SINA_WEIBO");
                } catch (k.e e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // Every exception is only printed, so the logout still goes on to clear local
                    // data even if the alias removal fails.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Runs on the UI thread after doInBackground, so the dialog is dismissed and the
            // preferences are cleared only once the alias call has returned or failed.
            loadDialog.dismiss();
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("identyId");
            editor.commit();
            goExit();
        }
    }

    /**
     * 使用Skype Uri启动Skype客户端
     */
    public void initiateSkypeUri(Context myContext, String mySkypeUri) {
        // 确保Skype客户端已安装，如果没有，则前往市场下载
        if (!isSkypeClientInstalled(myContext)) {
            // When the client is not installed, the user is sent to its store page and the URI is
            // not opened.
            goToMarket(myContext);
            return;
        }
        // 使用Skype Uri，调用Skype客户端进行操作
        Uri skypeUri = Uri.parse(mySkypeUri);
        Intent myIntent = new Intent(Intent.ACTION_VIEW, skypeUri);
        // An explicit component makes the intent go only to that client's main activity, not to
        // any app that could handle the URI.
        myIntent.setComponent(new ComponentName("com.microsoft.office.lync15", "com.skype.rover.Main"));
        // NEW_TASK is needed because myContext may not be an Activity, and starting an activity
        // from a non-activity context requires it.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }

    /** * 检查Skype客户端是否已安装 */
    public boolean isSkypeClientInstalled(Context myContext) {
        PackageManager myPackageMgr = myContext.getPackageManager();
        try {
            // The returned info is not used; the call only serves to throw NameNotFoundException
            // when the package is absent.
            myPackageMgr.getPackageInfo("com.microsoft.office.lync15",
                    PackageManager.GET_ACTIVITIES);

        } catch (PackageManager.NameNotFoundException e) {
            return (false);
        }
        return (true);
    }

    /** * 跳转到市场下载Skype客户端 */
    public void goToMarket(Context myContext) {
        // The market: scheme lets any installed app store handle the link to the client's details
        // page.
        Uri marketUri = Uri.parse("market://details?id=com.microsoft.office.lync15");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);

    }

}
