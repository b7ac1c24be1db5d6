/*
 * Downloads a PDF from a URL given in the Intent into the app cache directory, then displays it in
 * a PDFView with the Intent's title. The download runs on a background thread. Progress and errors
 * go back to the main thread as Handler messages, and the loaded file is handed to the view
 * through runOnUiThread. Each downloaded file name is recorded so that onDestroy can delete it
 * along with closing the dialog and recycling the view. A URL that DoctorUtil.isPdfUrl rejects is
 * not fetched; the screen shows a toast and closes.
 */
package com.valdavel.doctorQH.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PDFViewActivity extends BaseAppCompatActivity {
    private PDFView pdfView;
    private String title;
    private String content_url;
    private List<String> cacheFileNames=new ArrayList<>();
    private SweetAlertDialog progressDialog;

    /**
     * Created on the main thread, so it runs there. It receives messages from the download thread:
     * what 1 carries an error text, and what 5 carries "show" or "hide" for the progress dialog.
     */
    private Handler errorHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after finish are dropped, so no dialog appears on a closing
            // screen.
            if (isFinishing()) return;
            switch (msg.what) {
                case 1:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    String errorMessage = (String) msg.obj;

                    // Confirming the error also closes the screen, since there is no document to
                    // show.
                    new SweetAlertDialog(PDFViewActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setContentText(errorMessage).setConfirmText("确认").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                            onCancelEvent(null);
                        }
                    }).show();
                    break;

                case 5:
                    String strUpdateProgress = (String) msg.obj;
                    // Any value other than "show", including null, hides the dialog.
                    if (strUpdateProgress != null && strUpdateProgress.equals("show")) {
                        progressDialog.show();
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before displayHttpPDF posts its first "show" message, because the handler and
        // onDestroy both read this field.
        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        setContentView(R.layout.activity_pdf_view);

        pdfView = (PDFView) findViewById(R.id.pdf_view);

        title = getIntent().getStringExtra("title");
        content_url=getIntent().getStringExtra("content_url");

        initActionBar();

        displayHttpPDF(content_url);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);


        View actionBarView = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        Toolbar parent = (Toolbar) actionBarView.getParent();
        parent.setContentInsetsAbsolute(0, 0);// 去除两边padding
        TextView txtv_title = (TextView) actionBarView.findViewById(R.id.title_text);
        txtv_title.setText(title);

    }

    public void onCancelEvent(View v) {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (pdfView != null) {
            pdfView.recycle();
        }

        // 清空缓存
        if (cacheFileNames != null && !cacheFileNames.isEmpty()) {
            // Deletes each file downloaded during this screen's life from the cache directory, so
            // copies do not pile up across visits.
            for (String cacheFileName : cacheFileNames) {
                DoctorUtil.deleteFilesByDirectory(new File(getCacheDir(), cacheFileName));
            }
        }
        super.onDestroy();
    }

    private void displayHttpPDF(final String urlString) {
        if (DoctorUtil.isPdfUrl(urlString)) {
            Message.obtain(errorHandler, 5, "show").sendToTarget();
            // Network I/O runs on a plain thread; results return through errorHandler and
            // runOnUiThread because views may only be touched on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(urlString);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("contentType", "UTF-8");
                        // Connecting gives up after 15000 ms; no read timeout is set here.
                        conn.setConnectTimeout(15000);
                        conn.connect();
                        // Hashing the URL together with the current time gives each download its
                        // own cache name, so opening the same URL again writes a separate file.
                        String pdfName = DoctorUtil.MD5(urlString + System.currentTimeMillis()) + "-pdfview.pdf";
                        final File pdfFile = new File(getCacheDir(), pdfName);
                        FileUtils.copy(conn.getInputStream(), pdfFile);

                        Message.obtain(errorHandler, 5, "hide").sendToTarget();
                        // Recording the name lets onDestroy remove this file later.
                        cacheFileNames.add(pdfName);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pdfView.fromFile(pdfFile).defaultPage(1).showMinimap(false).swipeVertical(true).enableSwipe(true).load();
                            }
                        });

                    } catch (IOException e) {
                        // I/O failures such as a connection error or timeout show a fixed
                        // network-error text. Any other exception passes its own message to the
                        // error dialog.
                        e.printStackTrace();
                        Message.obtain(errorHandler, 1, "网络异常，请重试！").sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message.obtain(errorHandler, 1, e.getMessage()).sendToTarget();
                    }
                }
            }).start();
        } else {
            Toast.makeText(this, urlString + "不能用PDF打开", Toast.LENGTH_LONG).show();
            onCancelEvent(null);
        }

    }
    
}
