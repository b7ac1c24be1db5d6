/*
 * Shows the resident health card screen for the identity stored in preferences. On every resume it
 * asks a web service for the card status, then uses the answer to drive one action button, a
 * status panel and a one-row list holding the card's QR code. The status string is the shared
 * state: it is kept in the status field and in the button's tag. onClick branches on that tag to
 * apply for a card, request a QR code or cancel the card, each through
 * HealthCardUtil.callWebService with a fixed header and an XML body. Replies are parsed by the
 * nested Status and QRCode classes, and errors are handed to errorHandler.
 */
package com.valdavel.doctorQH.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.adapter.BaseListAdapter;
import com.valdavel.doctorQH.model.HealthCardResult;
import com.valdavel.doctorQH.model.HttpRequestCallBack;
import com.valdavel.doctorQH.model.HttpRequestCallBackShowDialog;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.HealthCardRequest;
import com.valdavel.doctorQH.util.HealthCardUtil;
import com.valdavel.doctorQH.util.ImageUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.valdavel.doctorQH.util.WebServiceUtil;
import com.valdavel.doctorQH.util.XmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 居民健康卡办理
 */
public class HealthCardActivity extends BaseAppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView statusTextView;
    private View statusLayout;
    private View errorIconView;
    /**
     * Container of the QR list; refreshViews shows it instead of statusLayout when the status is
     * null, "1" or "5".
     */
    private View healthCardLayout;
    private ListView listView;
    /**
     * Holds at most one QRCode, set by showQRCode; the cancel branch of onClick reads row 0 from
     * it.
     */
    private HealthCardAdapter adapter;
    private HealthCardRequest request;
    private View btnNote;
    private View emptyView;
    /**
     * Read once in onCreate from the "identyId" preference and may be null, in which case
     * getQRCoeParam and getCancelParam send an empty id_card element.
     */
    private String identity_id;
    /**
     * The tag of this button carries the last status string, which onClick reads back; a null tag
     * means no status has arrived yet.
     */
    private Button btnAddCard;
    /**
     * Main-thread handler used here only to queue and remove getStatusCommand.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and keeps the window content off non-secure displays,
        // which covers the QR code shown on this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        initActionBar();
        setContentView(R.layout.activity_health_card);
        identity_id = prefs.getString("identyId", null);

        btnNote = findViewById(R.id.xuzhi);
        btnNote.setOnClickListener(this);
        statusLayout = findViewById(R.id.status_layout);
        errorIconView = findViewById(R.id.error_icon);
        statusTextView = (TextView) findViewById(R.id.status_text);
        healthCardLayout = findViewById(R.id.health_card_layout);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        // Starts with no data; showQRCode fills it once a status or QR reply yields a code.
        adapter = new HealthCardAdapter(mContext, null);
        listView.setAdapter(adapter);
        emptyView = findViewById(R.id.empty);
        emptyView.setOnClickListener(this);
        // With no rows the list shows emptyView, and tapping it acts like the apply button because
        // both ids share one case in onClick.
        listView.setEmptyView(emptyView);
        btnAddCard = (Button) findViewById(R.id.btn_request);
        btnAddCard.setOnClickListener(this);
        // The helper is initialised here and released in onDestroy, so its lifetime follows this
        // activity.
        request = HealthCardRequest.getInstance(this);
        request.init();
        // Hides the button and clears its tag until the first status reply arrives.
        refreshButton(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries the status each time the screen comes to the front, so the view reflects any
        // change made in a screen started from here.
        if (getStatusCommand != null) mHandler.post(getStatusCommand);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops a status query still waiting in the queue if the screen stops before it runs.
        if (getStatusCommand != null) mHandler.removeCallbacks(getStatusCommand);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        request.release();
    }

    /**
     * 申请办卡按钮
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.empty:
            case R.id.btn_request:
                // The tag is the status set by refreshButton; a null tag means nothing has loaded
                // yet and leads to the retry toast below.
                Object o = btnAddCard.getTag();
                if (o != null && o instanceof String) {
                    String ehc_card_status = (String) o;
                    // Example: tag "4" requests a QR code, tag "2" only shows a wait message, and
                    // tags "0", "3" and "5" open the application form; an unknown tag does
                    // nothing.
                    switch (ehc_card_status) {
                        case "5":
                        case "3":
                        case "0":
                            // 申请办卡
                            requestHealthCard();
                            break;
                        case "2":
                            Toast.makeText(mContext, "请等待审核！", Toast.LENGTH_LONG).show();
                            break;
                        case "4":
                            requestHealthCardQRCode(status.ehealth_card_id);
                            break;
                        case "1":
                            // 注销卡
                            btnAddCard.setText("注销健康卡");
                            // Cancelling needs the QR code of the card shown in the list, so the
                            // first adapter row must exist; an empty list gives the data-error
                            // toast instead.
                            if (adapter != null && adapter.getCount() > 0) {
                                QRCode item = (QRCode) adapter.getItem(0);
                                showCancelHealthCardDialog(item.ehealth_card_id, item.qr_code);
                            } else {
                                Toast.makeText(mContext, "后台数据异常！", Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                } else {
                    Toast.makeText(mContext, "请等待初始化或者重试！", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are QRCode objects from showQRCode; their info field carries the raw status reply
        // that the modify screen receives.
        QRCode qr = (QRCode) parent.getItemAtPosition(position);
        modifyHealthCardInfo(qr);
    }

    /**
     * 根据status更新申请，注销 按钮
     *
     * @param status
     */
    private void refreshButton(String status) {
        // An empty or null status hides the button and clears the tag, so a tap on emptyView then
        // only shows the retry toast.
        if (TextUtils.isEmpty(status)) {
            btnAddCard.setTag(null);
            btnAddCard.setText("");
            btnAddCard.setVisibility(View.GONE);
            return;
        }
        btnAddCard.setVisibility(View.VISIBLE);
        switch (status) {
            case "0":
            case "3":
            case "5":
                btnAddCard.setText("申请办卡");
                break;
            case "1":
                btnAddCard.setText("注销健康卡");
                break;
            case "2":
                btnAddCard.setText("等待审核");
                break;
            case "4":
                btnAddCard.setText("申请二维码");
                break;
        }
        // Set after the text so onClick can branch on it; a code outside "0" to "5" leaves the old
        // text yet still becomes the tag.
        btnAddCard.setTag(status);
    }

    /**
     * 申请办卡
     */
    private void requestHealthCard() {
        Intent intent = new Intent(mContext, HealthCardRequestActivity.class);
        // setPackage keeps the explicit intent inside this app, and overridePendingTransition(0,
        // 0) turns off the switch animation.
        intent.setPackage(getPackageName());
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void modifyHealthCardInfo(QRCode qr) {
        Intent intent = new Intent(mContext, HealthCardModifyActivity.class);
        intent.setPackage(getPackageName());
        // Passes the raw XML status reply rather than parsed fields.
        intent.putExtra("health_card_info", qr.info);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Wraps the status query, with its loading dialog, so it can be posted to and removed from
     * mHandler.
     */
    private Runnable getStatusCommand = new Runnable() {
        @Override
        public void run() {
            getHealthCardStatus(identity_id, true);
        }
    };

    /**
     * Sends the status query for identity_id and, on reply, stores the parsed Status, redraws the
     * views and acts on the status code; showDialog only controls the loading dialog around the
     * request.
     */
    public void getHealthCardStatus(final String identity_id, final boolean showDialog) {
        // arg0 is a fixed header and arg1 the request body, the same two-parameter shape used by
        // every call in this class.
        List<WebServiceUtil.Param> params = new ArrayList<WebServiceUtil.Param>(2);
        params.add(new WebServiceUtil.Param("arg0", HealthCardUtil.getStatusHeader()));
        params.add(new WebServiceUtil.Param("arg1", HealthCardUtil.getStatusContent(identity_id)));
        HealthCardUtil.callWebService(mContext, params, new HttpRequestCallBack() {
            @Override
            public void beforeRequest() {
                if (showDialog) loadDialog.show();
            }

            @Override
            public boolean afterRequest() {
                if (showDialog) loadDialog.dismiss();
                return false;
            }

            @Override
            public void error(Object error) {
                // A null error is ignored; strings and throwable messages both go to errorHandler
                // as message 1.
                if (error == null) return;
                if (error instanceof String) {
                    showErrorMessage((String) error);
                } else if (error instanceof Throwable) {
                    showErrorMessage(((Throwable) error).getMessage());
                }
            }

            @Override
            public void onReturnString(String result) {
                // 解析返回的内容
                try {
                    LogUtil.e("getHealthCardStatus", "result:" + result);
                    // Parses the reply with the Status parser under the ehc_cardinfo element;
                    // r.data is null when no Status could be built, and r.desc is the text
                    // reported when no QR code results.
                    HealthCardResult<Status> r = new HealthCardResult<Status>(Status.class, result, "ehc_cardinfo");
                    Status status = r.data;
                    // The raw reply is kept in info so QR objects and the modify screen can
                    // forward it.
                    if (status != null) status.info = result;
                    // Stored before the views refresh, even when null; onClick and
                    // requestHealthCardQRCode read this field later.
                    HealthCardActivity.this.status = status;
                    // Also runs for a null status, which hides the button and shows the card
                    // layout.
                    refreshViews(status);
                    if (status != null) {
                        if ("0".equalsIgnoreCase(status.ehc_card_status)) {
                            // 已注销

                        } else if ("1".equalsIgnoreCase(status.ehc_card_status)) {
                            // 已办卡
                            // 显示健康卡
                            QRCode qr = status.createQRCode();
                            if (qr != null) {
                                // Status.parse reads no user name, so it is taken from the
                                // "user_name" preference.
                                qr.user_name = prefs.getString("user_name", null);
                                showQRCode(qr);
                            } else {
                                error(r.desc);
                            }

                        } else if ("2".equalsIgnoreCase(status.ehc_card_status)) {
                            // 审核中
                            // 显示审核中
                        } else if ("3".equalsIgnoreCase(status.ehc_card_status)) {
                            // 审核失败
                            // 显示审核失败
                        } else if ("4".equalsIgnoreCase(status.ehc_card_status)) {
                            // 审核已通过，尚未申请二维码
                            showRequestHealthCardQRCodeDialog(identity_id);
                        }
                    } else {
                        // Reached when the reply parsed to no Status; the field and views were
                        // already cleared above.
                        error("后台数据异常，请重试！");
                    }
                } catch (Exception e) {
                    // Any exception while parsing or updating the views ends here with one generic
                    // message.
                    error("后台数据解析异常！");
                }
            }

            private void showErrorMessage(String errorMessage) {
                errorHandler.obtainMessage(1, errorMessage).sendToTarget();
            }
        });
    }


    /**
     * Example: "2" shows statusLayout with the review text and hides the card list, "1" and "5"
     * hide statusLayout and show the list, and only "4" shows the error icon; the button is
     * refreshed first in every case.
     */
    private void refreshViews(Status status) {
        // 显示状态view
        String status_str = (status == null ? null : status.ehc_card_status);
        refreshButton(status_str);
        // No status yet: show the empty card layout rather than a status message.
        if (status_str == null) {
            statusLayout.setVisibility(View.GONE);
            healthCardLayout.setVisibility(View.VISIBLE);
            errorIconView.setVisibility(View.GONE);
            statusTextView.setText("");
            return;
        }
        switch (status_str) {
            case "2":
                // 审核中
                statusLayout.setVisibility(View.VISIBLE);
                healthCardLayout.setVisibility(View.GONE);
                errorIconView.setVisibility(View.GONE);
                statusTextView.setText("健康卡审核中...");
                break;
            case "1":
                // 已办卡
                statusLayout.setVisibility(View.GONE);
                healthCardLayout.setVisibility(View.VISIBLE);
                errorIconView.setVisibility(View.GONE);
                statusTextView.setText("");
                break;
            case "4":
                // 尚未申请二维码
                statusLayout.setVisibility(View.VISIBLE);
                healthCardLayout.setVisibility(View.GONE);
                errorIconView.setVisibility(View.VISIBLE);
                statusTextView.setText("你还未申请二维码");
                break;
            case "5":
                statusLayout.setVisibility(View.GONE);
                healthCardLayout.setVisibility(View.VISIBLE);
                errorIconView.setVisibility(View.GONE);
                statusTextView.setText("");
                break;
            case "3":
                // 审核未通过
                statusLayout.setVisibility(View.VISIBLE);
                healthCardLayout.setVisibility(View.GONE);
                errorIconView.setVisibility(View.GONE);
                statusTextView.setText("审核未通过，请重新申请");
                break;
            case "0":
                // 注销
                statusLayout.setVisibility(View.VISIBLE);
                healthCardLayout.setVisibility(View.GONE);
                errorIconView.setVisibility(View.GONE);
                statusTextView.setText("卡已注销，请重新申请");
                break;
        }
    }

    /**
     * 显示申请居民健康卡二维码Dialog
     */
    private void showRequestHealthCardQRCodeDialog(final String ehealth_card_id) {
        // Offered from getHealthCardStatus when the status is "4"; only the positive button sends
        // a request.
        getAlertDialogBuilder()
                .setTitle("审核已通过，是否立即申请二维码？")
                .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("立即申请", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request body is built from the identity_id field of the activity.
                        requestHealthCardQRCode(ehealth_card_id);
                    }
                })
                .show();
    }

    /**
     * 申请居民健康卡二维码
     */
    private void requestHealthCardQRCode(String ehealth_card_id) {
        List<WebServiceUtil.Param> params = new ArrayList<WebServiceUtil.Param>(2);
        params.add(new WebServiceUtil.Param("arg0", HealthCardUtil.getQRCodeHeader()));
        // The XML body wraps identity_id with qrcode_type 1.
        params.add(new WebServiceUtil.Param("arg1", getQRCoeParam(identity_id)));
        HealthCardUtil.callWebService(mContext, params, new HttpRequestCallBackShowDialog(this) {
            @Override
            public void error(Object error) {
                if (error == null) return;
                if (error instanceof String) {
                    showErrorMessage((String) error);
                } else if (error instanceof Throwable) {
                    showErrorMessage(((Throwable) error).getMessage());
                }
            }

            @Override
            public void onReturnString(String result) {
                try {
                    // Parses the reply as a QRCode under the same ehc_cardinfo element as the
                    // status query.
                    HealthCardResult<QRCode> r = new HealthCardResult<QRCode>(QRCode.class, result, "ehc_cardinfo");
                    QRCode qrCode = r.data;
                    if (qrCode != null) {
                        // A QR reply carries no info of its own, so the raw status reply saved in
                        // the status field is copied in for the modify screen.
                        qrCode.info = HealthCardActivity.this.status.info;
                        qrCode.user_name = prefs.getString("user_name", null);
                        showQRCode(qrCode);
                    } else {
                        error(r.desc);
                        return;
                    }
                    // The code is turned into a Status with code "1", so refreshViews switches to
                    // the card view and the button to cancel; the status field itself is not
                    // replaced.
                    Status status = qrCode.createStatus();
                    refreshViews(status);
                } catch (Exception e) {
                    error("后台数据解析异常！");
                }
            }

            private void showErrorMessage(String errorMessage) {
                errorHandler.obtainMessage(1, errorMessage).sendToTarget();
            }
        });
    }

    /**
     * 显示 注销居民健康卡 Dialog
     */
    private void showCancelHealthCardDialog(final String ehealth_card_id, final String qrCode) {
        getAlertDialogBuilder()
                .setTitle("是否立即注销健康卡？")
                .setNegativeButton("暂不注销", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton("现在注销", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelHealthCard(ehealth_card_id, qrCode);
                    }
                })
                .show();
    }

    /**
     * 申请注销居民健康卡
     */
    private void cancelHealthCard(String ehealth_card_id, String qrCode) {
        List<WebServiceUtil.Param> params = new ArrayList<WebServiceUtil.Param>(2);
        // Cancel header plus a body holding identity_id and the QR code of the shown card.
        params.add(new WebServiceUtil.Param("arg0", HealthCardUtil.getCancelHeader()));
        params.add(new WebServiceUtil.Param("arg1", getCancelParam(identity_id, qrCode)));
        HealthCardUtil.callWebService(mContext, params, new HttpRequestCallBackShowDialog(this) {
            @Override
            public void error(Object error) {
                if (error == null) return;
                if (error instanceof String) {
                    showErrorMessage((String) error);
                } else if (error instanceof Throwable) {
                    showErrorMessage(((Throwable) error).getMessage());
                }
            }

            @Override
            public void onReturnString(String result) {
                try {
                    HealthCardResult<HealthCardResult.XmlParser> r = new HealthCardResult<HealthCardResult.XmlParser>(HealthCardResult.XmlParser.class, result, "ehc_cardinfo");
                    // Only a result of "success", in any case, counts; any other result shows its
                    // desc and leaves the screen unchanged.
                    if (r.result != null && r.result.equalsIgnoreCase("success")) {
                        Toast.makeText(mContext, "注销成功", Toast.LENGTH_LONG).show();
                        // Re-queries the status so the button and panels match the cancelled card.
                        getHealthCardStatus(identity_id, true);
                    } else {
                        error(r.desc);
                    }
                } catch (Exception e) {
                    error("后台数据解析异常！");
                }
            }

            private void showErrorMessage(String errorMessage) {
                errorHandler.obtainMessage(1, errorMessage).sendToTarget();
            }
        });
    }

    private void showQRCodeDialog(Bitmap bitmap) {
        // 强制修改app当前亮度
        DoctorUtil.changeAppBrightness(this, 255);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_qr_code, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.qr_code);
        // A null bitmap leaves the default image of the layout.
        if (bitmap != null) imageView.setImageBitmap(bitmap);
        AlertDialog dialog = new AlertDialog.Builder(mContext).setView(view).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DoctorUtil.changeAppBrightness(HealthCardActivity.this, DoctorUtil.getSystemBrightness(mContext));
            }
        });
        dialog.show();
    }

    /**
     * Example: id_card "A1" gives
     * <request><id_card>A1</id_card><qrcode_type>1</qrcode_type></request>; null gives an empty
     * id_card element.
     */
    private String getQRCoeParam(String id_card) {
        StringBuilder builder = new StringBuilder();
        builder.append("<request>");
        builder.append("<id_card>").append(id_card == null ? "" : id_card).append("</id_card>");
        builder.append("<qrcode_type>").append("1").append("</qrcode_type>");
        builder.append("</request>");
        return builder.toString();
    }

    /**
     * Example: id_card "A1" and qr_code "Q" give
     * <request><id_card>A1</id_card><qr_code>Q</qr_code></request>; null values become empty
     * elements.
     */
    private String getCancelParam(String id_card, String qr_code) {
        StringBuilder builder = new StringBuilder();
        builder.append("<request>");
        builder.append("<id_card>").append(id_card == null ? "" : id_card).append("</id_card>");
        builder.append("<qr_code>").append(qr_code == null ? "" : qr_code).append("</qr_code>");
        builder.append("</request>");
        return builder.toString();
    }

    /**
     * Last parsed status, shared by the status callback, the "4" branch of onClick and the QR
     * callback; null until the first reply and whenever a reply yields no Status.
     */
    Status status;

    /**
     * Replaces the list with a single QRCode; a null argument keeps the current rows.
     */
    private void showQRCode(QRCode qr) {
        if (qr != null) {
            List<QRCode> list = new ArrayList<QRCode>(1);
            list.add(qr);
            adapter.setData(list);
            adapter.notifyDataSetChanged();
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Hides the default home icon and title so only the custom title bar below is shown.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);// 自定义title和title栏左右按钮
        actionBar.setDisplayShowTitleEnabled(false);// 自定义actionBar
        View titleAndBar = getLayoutInflater().inflate(R.layout.layout_title_back_bar, null);
        actionBar.setCustomView(titleAndBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // The custom view's parent is the support Toolbar, and zero insets let the bar span its
        // full width.
        Toolbar parent = (Toolbar) titleAndBar.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        TextView title = (TextView) titleAndBar.findViewById(R.id.title_text);
        title.setText("居民健康卡");
    }

    /**
     * Takes a View so it can serve as a layout onClick handler; closes the screen without
     * animation.
     */
    public void onCancelEvent(View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Draws one row per QRCode: the user name and the QR image decoded from qr_code_imgtext.
     */
    class HealthCardAdapter extends BaseListAdapter {
        public HealthCardAdapter(Context context, List<?> data) {
            super(context, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so inflation happens only when no old view is passed in.
            if (convertView == null) convertView = inflater.inflate(R.layout.activity_health_card_item, null);
            QRCode qrCode = (QRCode) getItem(position);
            ((TextView) convertView.findViewById(R.id.user_name)).setText(qrCode.user_name == null ? "" : qrCode.user_name);
            final ImageView imageView = (ImageView) convertView.findViewById(R.id.qr_code);
            // Clear the image and listener first so a reused row does not show or open the
            // previous code while decoding.
            imageView.setImageBitmap(null);
            imageView.setOnClickListener(null);
            if (!TextUtils.isEmpty(qrCode.qr_code_imgtext)) {
                // The hash of the base64 text tags the ImageView; the decoded bitmap is applied
                // only if the tag still matches, so a row reused for another item meanwhile keeps
                // its own image.
                final Integer key = qrCode.qr_code_imgtext.hashCode();
                final String base64 = qrCode.qr_code_imgtext;
                imageView.setTag(key);
                // Decoding is posted to asynHandler; a failure is printed and leaves the row blank
                // and not clickable.
                asynHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap barcodeBitmap = null;
                        try {
                            barcodeBitmap = ImageUtil.base64ToBitmap(base64);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (barcodeBitmap != null && imageView != null && key.equals(imageView.getTag())) {
                            final Bitmap finalBarcodeBitmap = barcodeBitmap;
                            // View changes go back through runOnUiThread, and the click listener
                            // is set only once a bitmap exists.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showQRCodeDialog(finalBarcodeBitmap);
                                        }
                                    });
                                    imageView.setImageBitmap(finalBarcodeBitmap);
                                }
                            });
                        }
                    }
                });
            }
            return convertView;
        }
    }


    /**
     * 健康卡信息
     */
    static public class StatusNew {
    }

    /**
     * 二维码信息
     */
    static public class QRCode implements HealthCardResult.XmlParser {
        /**
         * Raw XML of the status reply, carried along for the modify screen.
         */
        public String info;
        public String qr_code_imgurl;
        public String qr_code_imgtext;
        public String qr_code;
        public String ehealth_card_id; // 健康卡ID, 二维码信息中不返回该字段
        public String user_name;
        public String ehealth_code;

        @Override
        public QRCode parse(String xml) {
            Document document = null;
            try {
                document = XmlUtil.getDocument(xml, "UTF-8");
                Element root = document.getDocumentElement();
                NodeList children = root.getChildNodes();

                for (int i = 0; i < children.getLength(); i++) {
                    if (!(children.item(i) instanceof Element)) continue;
                    Element ele = (Element) children.item(i);
                    if ("qr_code_imgurl".equalsIgnoreCase(ele.getTagName())) {
                        qr_code_imgurl = ele.getFirstChild() == null ? null : ele.getFirstChild().getNodeValue();
                    } else if ("qr_code_imgtext".equalsIgnoreCase(ele.getTagName())) {
                        qr_code_imgtext = ele.getFirstChild() == null ? null : ele.getFirstChild().getNodeValue();
                    } else if ("qr_code".equalsIgnoreCase(ele.getTagName())) {
                        qr_code = ele.getFirstChild() == null ? null : ele.getFirstChild().getNodeValue();
                    }
                }
            } catch (Exception ex) {
                return null;
            }
            return this;
        }

        /**
         * Builds a Status marked "1" so refreshViews treats the card as issued; ehealth_card_id is
         * copied, but parse never sets it, so it is null unless assigned directly.
         */
        public HealthCardActivity.Status createStatus() {
            HealthCardActivity.Status status = new HealthCardActivity.Status();
            status.ehealth_card_id = this.ehealth_card_id;
            status.ehc_card_status = "1"; // 已申请二维码
            status.qr_code = this.qr_code;
            status.qr_code_imgtext = this.qr_code_imgtext;
            status.info = info;
            return status;
        }
    }

    /**
     * 健康卡状态信息
     */
    static public class Status implements HealthCardResult.XmlParser {
        /**
         * Status code string; refreshButton, refreshViews and onClick all branch on the values "0"
         * to "5".
         */
        public String ehc_card_status;
        public String qr_code_imgtext;
        public String qr_code;
        /**
         * Not filled by parse; in this class only QRCode.createStatus sets it.
         */
        public String ehealth_card_id;
        public String info;

        @Override
        public HealthCardActivity.Status parse(String xml) {
            Document document = null;
            try {
                document = XmlUtil.getDocument(xml, "UTF-8");
                Element root = document.getDocumentElement();
                NodeList children = root.getChildNodes();

                for (int i = 0; i < children.getLength(); i++) {
                    if (!(children.item(i) instanceof Element)) continue;
                    Element ele = (Element) children.item(i);
                    if ("ehc_card_status".equalsIgnoreCase(ele.getTagName())) {
                        ehc_card_status = ele.getFirstChild() == null ? null : ele.getFirstChild().getNodeValue();
                    } else if ("qr_code_imgtext".equalsIgnoreCase(ele.getTagName())) {
                        qr_code_imgtext = ele.getFirstChild() == null ? null : ele.getFirstChild().getNodeValue();
                    } else if ("qr_code".equalsIgnoreCase(ele.getTagName())) {
                        qr_code = ele.getFirstChild() == null ? null : ele.getFirstChild().getNodeValue();
                    }
                }
            } catch (Exception ex) {
                return null;
            }
            return this;
        }

        /**
         * Returns a QRCode only when the status is exactly "1"; any other status, including null,
         * gives null, and user_name is left for the caller to fill.
         */
        public QRCode createQRCode() {
            if (TextUtils.equals("1", ehc_card_status)) {
                QRCode qrCode = new QRCode();
                qrCode.ehealth_card_id = ehealth_card_id;
                qrCode.qr_code_imgtext = qr_code_imgtext;
                qrCode.qr_code = qr_code;
                qrCode.info = info;
                return qrCode;
            }
            return null;
        }
    }
}
