/*
 * Shows a hospital satisfaction questionnaire and submits the user's answers. On creation it reads
 * the survey type, title and hospital from the intent and the identity and token from private
 * preferences, sets up the list's header, footer and loading view, and then requests the
 * questions. AnswerKeyAdapter draws each question as a radio group of two to seven options and
 * records the chosen Answer for each row position. The footer's submit button gathers those
 * answers, asks for confirmation when fewer are answered than were loaded, and posts them with the
 * footer's free text; the footer's cancel button clears both. Request failures go through
 * errorHandler, which swaps the spinner for the empty text and shows an error dialog.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

public class SatisfactionInHospitalActivity extends BaseAppCompatActivity {
    private String hos_code, hos_name, token,s_type, s_title;
    /**
     * Read from preferences in onCreate and sent with both the load and the submit request; it
     * stays null when no "identyId" entry is stored.
     */
    public String identy_id;
    private Button footer_cancel, footer_sumbit;
    private MaterialEditText footer_edit;
    private TextView footer_text;
    private TextView empty_text;
    private ProgressBar empty_progress;
    private View empty_view;
    private ListView listView;
    /**
     * Number of questions from the last successful load. It stays 0 until then, so a submit made
     * before loading never triggers the unanswered-questions warning, because no size is below 0.
     */
    private int satisfactionDatas;
    private AnswerKeyAdapter leftAdapter;
    private ArrayList<AnswerItem> answerItems;
    /**
     * Holds the adapter's live answer array, fetched again on every submit click rather than kept
     * in sync.
     */
    private SparseArray<Answer> mSpCheckedState;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_satisfaction_inhospital);
        s_type = getIntent().getStringExtra("s_type");
        s_title = getIntent().getStringExtra("s_title");
        hos_code = getIntent().getStringExtra("hospital_code");
        hos_name = getIntent().getStringExtra("hospital_name");
        prefs = getSharedPreferences("com.valdavel.doctorQH",
                MODE_PRIVATE);
        identy_id = prefs.getString("identyId", null);
        token = prefs.getString("token", null);
        // Must run after s_title is read, because initActionBar copies it into the custom title
        // view.
        this.initActionBar();
        empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
        empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
        listView = (ListView) findViewById(R.id.choose_list_left);
        ((ViewGroup) listView.getParent()).addView(empty_view);
        listView.setEmptyView(empty_view);
        // Starts in the loading state: spinner shown, text hidden, until a load result or an error
        // switches them.
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);
        View headview = LayoutInflater.from(this).inflate(R.layout.satisfaction_inhospital_header, null);
        // The header and footer are added before setAdapter further down, which older ListView
        // versions require. The rows' own numbering comes from adapter positions, so the header
        // does not shift it.
        listView.addHeaderView(headview);
        View footerview = LayoutInflater.from(this).inflate(R.layout.satisfaction_inhospital_footer, null);
        footer_text = (TextView) footerview.findViewById(R.id.satisfaction_inhospital_footer_text);
        footer_edit = (MaterialEditText) footerview.findViewById(R.id.satisfaction_inhospital_footer_edit);
        footer_sumbit = (Button) footerview.findViewById(R.id.satisfaction_inhospital_footer_sumbit);
        footer_cancel = (Button) footerview.findViewById(R.id.satisfaction_inhospital_footer_cancel);
        footer_sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSpCheckedState = leftAdapter
                        .getmSpCheckedState();
                // SparseArray.valueAt walks keys in ascending order, so the answers are listed in
                // question order and unanswered rows are simply absent.
                final ArrayList<Answer> Checkeds = new ArrayList<Answer>(
                        mSpCheckedState.size());
                for (int i = 0; i < mSpCheckedState.size(); i++) {
                    Checkeds.add(mSpCheckedState.valueAt(i));
                }
                // For example, with 5 questions loaded and 3 answered, 3 < 5, so a confirm dialog
                // appears and its confirm button submits the same three answers; with all 5
                // answered, the request is sent directly.
                if (Checkeds.size() < satisfactionDatas) {
                    SweetAlertDialog pDialog = new SweetAlertDialog(SatisfactionInHospitalActivity.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("温馨提示")
                            .setContentText("部分问题还未作答,是否确认提交")
                            .setConfirmText("确认")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                    sumbit(Checkeds);
                                }
                            });
                    pDialog.setCancelText("取消");
                    pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    });
                    pDialog.show();
                } else {
                    sumbit(Checkeds);
                }
            }
        });
        footer_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empties the suggestion text, then drops every stored selection; clearAll's
                // redraw unchecks the visible radio groups.
                footer_edit.setText(null);
                leftAdapter.clearAll();
            }
        });
        listView.addFooterView(footerview);
        answerItems = new ArrayList<AnswerItem>();
        leftAdapter = new AnswerKeyAdapter(
                SatisfactionInHospitalActivity.this, answerItems);
        listView.setAdapter(leftAdapter);
        getSatisfactionData();
    }


    /**
     * Replaces the default title with a custom layout that fills the action bar and shows s_title.
     */
    private void initActionBar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = this.getLayoutInflater();
        View v = inflator.inflate(R.layout.layout_title_back_bar, null);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);

        ab.setCustomView(v, layout);

        // The cast expects the support action bar to host the custom view inside a Toolbar. Zero
        // insets let the custom view span the bar's full width.
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        TextView titleText = (TextView) v.findViewById(R.id.title_text);
        titleText.setText(s_title);
    }

    /**
     * Closes the screen; overridePendingTransition(0, 0) suppresses the exit animation.
     */
    public void onCancelEvent(View v) {
        SatisfactionInHospitalActivity.this.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Posts the answers to the same endpoint as the load, with a different operation code string.
     * The answers travel as one JSON string in data_list, not as a nested array, and each Answer
     * carries the item_code copied from its question during loading.
     */
    private void sumbit(ArrayList<Answer> Checkeds) {
        Gson gson = new Gson();
        JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
        params.addProperty("hos_code", hos_code);
        params.addProperty("s_type", s_type);
        params.addProperty("identy_id", identy_id);
        params.addProperty("suggest", footer_edit.getText().toString().trim());
        params.addProperty("data_list", gson.toJson(Checkeds).toString());
        params.addProperty("token", token);
        httpRequest("http://app.hospital.example:8088/rmc/mobile/web", params, "T_00111",new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void error(Object msg) {
                // Failures are relayed as a Message to errorHandler, whose Handler was created
                // with the activity and so shows its dialog on that thread. msg.obj is later cast
                // to String.
                Message m = new Message();
                m.what = 1;
                m.obj = msg;
                errorHandler.sendMessage(m);
            }


            @Override
            public void onReturnString(String result) {
                Gson gson = new Gson();
                HttpRequestResult<AnswerItem> answerResult = gson.fromJson(
                        result, new TypeToken<HttpRequestResult<AnswerItem>>() {
                        }.getType());
                // Only result and message are read here. A null parse result ends the callback
                // without any dialog.
                if (answerResult != null) {
                    // A result of 1 means success: a dialog titled with the server's message
                    // appears, and its confirm button closes the activity.
                    if (answerResult.result == 1) {//成功
                        SweetAlertDialog pDialog = new SweetAlertDialog(SatisfactionInHospitalActivity.this, SweetAlertDialog.SUCCESS_TYPE).
                                setTitleText(answerResult.message)
                                .setConfirmText("确认")
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.cancel();
                                        SatisfactionInHospitalActivity.this.finish();
                                        overridePendingTransition(0, 0);
                                    }
                                });
                        pDialog.show();
                    } else {
                        // Any other result is routed through error(), using the server message or
                        // a fixed fallback text when the message is empty.
                        error(TextUtils.isEmpty(answerResult.message) ? "失败" : answerResult.message);
                    }
                }
            }
        });
    }

    /**
     * Requests the question list for this hospital and survey type. On success it fills the
     * adapter's shared list; on an empty list or an unparsable reply it shows the empty text; on
     * failure it defers to errorHandler.
     */
    private void getSatisfactionData() {
        JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
        params.addProperty("hos_code", hos_code);
        params.addProperty("s_type", s_type);
        params.addProperty("identy_id", identy_id);
        params.addProperty("token", token);
        httpRequest("http://app.hospital.example:8088/rmc/mobile/web", params, "S_00110",new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void error(Object msg) {
                Message m = new Message();
                m.what = 1;
                m.obj = msg;
                errorHandler.sendMessage(m);
            }


            @Override
            public void onReturnString(String result) {
                Gson gson = new Gson();
                HttpRequestResult<AnswerItem> answerResult = gson.fromJson(
                        result, new TypeToken<HttpRequestResult<AnswerItem>>() {
                        }.getType());
                if (answerResult != null) {
                    if (answerResult.result == 1) {//成功
                        if (answerResult.data_list != null && answerResult.data_list.size() > 0) {
                            // Stored for the submit check and for the footer's question number.
                            satisfactionDatas = answerResult.data_list.size();
                            for (int i = 0; i < satisfactionDatas; i++) {
                                AnswerItem answerItem = answerResult.data_list.get(i);
                                // Copies the question's item_code into each of its answers, so a
                                // selected Answer identifies its question by itself once it is
                                // stored and serialized. Each item's answer_list must be non-null
                                // here.
                                for (int j = 0; j < answerItem.answer_list.size(); j++) {
                                    answerItem.answer_list.get(j).item_code = answerItem.item_code;
                                }
                            }
                            // The footer prompt is numbered one past the last question; with 8
                            // questions it reads as number 9.
                            footer_text.setText((satisfactionDatas + 1) + "、您的意见");
                            // answerItems is the same list instance the adapter was built with, so
                            // appending to it and then notifying is enough to show the rows. Once
                            // rows exist, the ListView hides the empty view on its own.
                            answerItems.addAll(answerResult.data_list);
                            leftAdapter.notifyDataSetChanged();
                        } else {
                            // A successful reply with no questions: stop the spinner and show the
                            // empty text.
                            empty_text.setVisibility(View.VISIBLE);
                            empty_progress.setVisibility(View.GONE);
                        }
                    } else {
                        error(TextUtils.isEmpty(answerResult.message) ? "失败" : answerResult.message);
                    }
                } else {
                    empty_text.setVisibility(View.VISIBLE);
                    empty_progress.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Changes only the children of the empty view. If questions are already listed, for example
     * when a submit fails, the ListView keeps the empty view hidden and only the dialog is seen.
     */
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            empty_text.setVisibility(View.VISIBLE);
            empty_progress.setVisibility(View.GONE);
            String error = (String) msg.obj;
            SweetAlertDialog pDialog = new SweetAlertDialog(SatisfactionInHospitalActivity.this, SweetAlertDialog.ERROR_TYPE)
                    .setContentText(error)
                    .setConfirmText("确认")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.cancel();
                        }
                    });
            pDialog.show();
        }
    };


    /**
     * Keeps two arrays keyed by row position: mSpCheckedIndex holds the checked radio button's
     * view id, used to restore a recycled row, and mSpCheckedState holds the matching Answer for
     * submission. The constructor's sizes are only initial capacities; the arrays grow as needed.
     */
    public class AnswerKeyAdapter extends ArrayAdapter<AnswerItem> {
        private Context activity;
        private ArrayList<AnswerItem> mAnswerList;
        private SparseArray<Answer> mSpCheckedState;
        private SparseIntArray mSpCheckedIndex;


        public AnswerKeyAdapter(Context context, ArrayList<AnswerItem> values) {
            super(context, R.layout.satisfaction_inhospital_item, values);
            this.activity = context;
            this.mAnswerList = values;
            this.mSpCheckedState = new SparseArray<Answer>(
                    values.size());
            this.mSpCheckedIndex = new SparseIntArray(values.size());
        }

        @Override
        public int getCount() {
            // Reads the shared list directly, so rows the activity appends count once
            // notifyDataSetChanged is called.
            return mAnswerList.size();
        }

        @Override
        public AnswerItem getItem(int position) {
            return mAnswerList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final AnswerItem answerItem = mAnswerList.get(position);
            ViewHolder viewHolder;
            // The first use of a row inflates it and caches its views in a ViewHolder tag;
            // recycled rows reuse that holder.
            if (rowView == null) {
                viewHolder = new ViewHolder();
                rowView = LayoutInflater.from(activity).inflate(R.layout.satisfaction_inhospital_item, parent, false);
                viewHolder.lblAnswerId = (TextView) rowView.findViewById(R.id.satisfaction_inhospital_item_text);
                viewHolder.rdGroup = (RadioGroup) rowView.findViewById(R.id.satisfaction_inhospital_item_group);
                viewHolder.btnA = (RadioButton) rowView.findViewById(R.id.satisfaction_inhospital_item_button1);
                viewHolder.btnB = (RadioButton) rowView.findViewById(R.id.satisfaction_inhospital_item_button2);
                viewHolder.btnC = (RadioButton) rowView.findViewById(R.id.satisfaction_inhospital_item_button3);
                viewHolder.btnD = (RadioButton) rowView.findViewById(R.id.satisfaction_inhospital_item_button4);
                viewHolder.btnE = (RadioButton) rowView.findViewById(R.id.satisfaction_inhospital_item_button5);
                viewHolder.btnF = (RadioButton) rowView.findViewById(R.id.satisfaction_inhospital_item_button6);
                viewHolder.btnG = (RadioButton) rowView.findViewById(R.id.satisfaction_inhospital_item_button7);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            viewHolder.lblAnswerId.setText((position + 1) + "、" + answerItem.item_name);
            final ArrayList<Answer> answer_list = answerItem.answer_list;
            int subSize = answer_list.size();
            // Every question needs at least two options; a shorter answer_list makes get(1) throw.
            viewHolder.btnA.setText(answer_list.get(0).answer_name);
            viewHolder.btnB.setText(answer_list.get(1).answer_name);
            // Sizes two to seven are handled. Each branch sets every one of buttons C to G,
            // because a recycled row otherwise keeps the previous question's labels and
            // visibility.
            if (subSize == 2) {
                viewHolder.btnC.setVisibility(View.GONE);
                viewHolder.btnD.setVisibility(View.GONE);
                viewHolder.btnE.setVisibility(View.GONE);
                viewHolder.btnF.setVisibility(View.GONE);
                viewHolder.btnG.setVisibility(View.GONE);
            } else if (subSize == 3) {
                viewHolder.btnC.setVisibility(View.VISIBLE);
                viewHolder.btnC.setText(answer_list.get(2).answer_name);
                viewHolder.btnD.setVisibility(View.GONE);
                viewHolder.btnE.setVisibility(View.GONE);
                viewHolder.btnF.setVisibility(View.GONE);
                viewHolder.btnG.setVisibility(View.GONE);
            } else if (subSize == 4) {
                viewHolder.btnC.setVisibility(View.VISIBLE);
                viewHolder.btnC.setText(answer_list.get(2).answer_name);
                viewHolder.btnD.setVisibility(View.VISIBLE);
                viewHolder.btnD.setText(answer_list.get(3).answer_name);
                viewHolder.btnE.setVisibility(View.GONE);
                viewHolder.btnF.setVisibility(View.GONE);
                viewHolder.btnG.setVisibility(View.GONE);
            } else if (subSize == 5) {
                viewHolder.btnC.setVisibility(View.VISIBLE);
                viewHolder.btnD.setVisibility(View.VISIBLE);
                viewHolder.btnE.setVisibility(View.VISIBLE);
                viewHolder.btnC.setText(answer_list.get(2).answer_name);
                viewHolder.btnD.setText(answer_list.get(3).answer_name);
                viewHolder.btnE.setText(answer_list.get(4).answer_name);
                viewHolder.btnF.setVisibility(View.GONE);
                viewHolder.btnG.setVisibility(View.GONE);
            } else if (subSize == 6) {
                viewHolder.btnC.setVisibility(View.VISIBLE);
                viewHolder.btnD.setVisibility(View.VISIBLE);
                viewHolder.btnE.setVisibility(View.VISIBLE);
                viewHolder.btnF.setVisibility(View.VISIBLE);
                viewHolder.btnC.setText(answer_list.get(2).answer_name);
                viewHolder.btnD.setText(answer_list.get(3).answer_name);
                viewHolder.btnE.setText(answer_list.get(4).answer_name);
                viewHolder.btnF.setText(answer_list.get(5).answer_name);
                viewHolder.btnG.setVisibility(View.GONE);
            } else if (subSize == 7) {
                viewHolder.btnC.setVisibility(View.VISIBLE);
                viewHolder.btnD.setVisibility(View.VISIBLE);
                viewHolder.btnE.setVisibility(View.VISIBLE);
                viewHolder.btnF.setVisibility(View.VISIBLE);
                viewHolder.btnG.setVisibility(View.VISIBLE);
                viewHolder.btnC.setText(answer_list.get(2).answer_name);
                viewHolder.btnD.setText(answer_list.get(3).answer_name);
                viewHolder.btnE.setText(answer_list.get(4).answer_name);
                viewHolder.btnF.setText(answer_list.get(5).answer_name);
                viewHolder.btnG.setText(answer_list.get(6).answer_name);
            }
            // The listener is detached before clearCheck and check. A recycled row still carries
            // the listener bound to its old position, which would otherwise store or remove
            // answers for that other question while this row is restored.
            viewHolder.rdGroup.setOnCheckedChangeListener(null);
            viewHolder.rdGroup.clearCheck();
            // indexOfKey returns a negative value when this position has no stored selection,
            // which leaves the group cleared.
            if (mSpCheckedIndex.indexOfKey(position) > -1) {
                viewHolder.rdGroup.check(mSpCheckedIndex.get(position));
            }
            viewHolder.rdGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // A checkedId of -1 means the group was cleared. Otherwise the answer index is
                    // the id's offset from button1; for example, button3 maps to
                    // answer_list.get(2). This requires the seven button ids to be consecutive in
                    // that order.
                    if (checkedId > -1) {
                        mSpCheckedIndex.put(position, checkedId);
                        mSpCheckedState.put(position, answerItem.answer_list.get(checkedId - R.id.satisfaction_inhospital_item_button1));
                    } else {
                        // Removes both entries for the row, so submit no longer counts the
                        // question as answered.
                        if (mSpCheckedState.indexOfKey(position) > -1) {
                            mSpCheckedState.removeAt(mSpCheckedState
                                    .indexOfKey(position));
                        }
                        if (mSpCheckedIndex.indexOfKey(position) > -1) {
                            mSpCheckedIndex.removeAt(mSpCheckedIndex.indexOfKey(position));
                        }
                    }
                }
            });
            return rowView;
        }

        /*
                getter method for checking status
         */
        public SparseArray<Answer> getmSpCheckedState() {
            // Returns the live array, not a copy; the submit handler copies its values into a list
            // before sending.
            return mSpCheckedState;
        }

        /**
         * Clears both arrays, then redraws. getView then clears each visible group with its
         * listener detached, so nothing is stored again.
         */
        public void clearAll() {
            mSpCheckedState.clear();
            mSpCheckedIndex.clear();
            notifyDataSetChanged();
        }

        /*
            View Holder used when inflating xml resource
         */
        private class ViewHolder {
            /**
             * Views of one row; button A to G map to answer_list indexes 0 to 6.
             */
            private TextView lblAnswerId;
            private RadioGroup rdGroup;
            private RadioButton btnA, btnB, btnC, btnD, btnE, btnF, btnG;
        }
    }

    /**
     * One question as parsed by Gson from data_list: its code, display name and two to seven
     * answers. checkValidity returns false for every item.
     */
    public class AnswerItem implements HttpRequestResult.DataCheck {
        String item_code;
        String item_name;
        ArrayList<Answer> answer_list;

        @Override
        public boolean checkValidity() {
            return false;
        }
    }

    /**
     * One option of a question. answer_name is the button label; item_code is filled in after
     * loading rather than by the server, and all three fields are serialized into data_list on
     * submit.
     */
    public class Answer {
        String answer_name;
        String answer_value;
        String item_code;
    }
}
