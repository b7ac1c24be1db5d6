/*
 * Shows the insured person's details as a two-column list built from whatever keys the server
 * returns. onActivityCreated sends the host SocialActivity's id, city code and token with service
 * code S_10011. On a result of 1, the callback turns each entry of the data object into an
 * inflated row and appends it to social_user_layout; otherwise it shows the server message.
 */
package com.valdavel.doctorQH.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.SocialActivity;
import com.valdavel.doctorQH.fragment.base.BaseFragment;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimple;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * 社保人员查询
 */
public class SocialUserFragment extends BaseFragment implements View.OnClickListener{

    private AppCompatActivity mActivity;
    private String identy_id;
    private String city_code;
    private String token;
    private LinearLayout layout;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (AppCompatActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadDialog.setTitleText("正在查询...");
        View view = inflater.inflate(R.layout.fragment_social_user,null);
        layout = (LinearLayout) view.findViewById(R.id.social_user_layout);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // As in the payment screen, the host must be a SocialActivity or these casts throw.
        identy_id = ((SocialActivity)mActivity).getId();
        city_code = ((SocialActivity)mActivity).getCityCode();
        token = ((SocialActivity)mActivity).getToken();
        JsonObject param = DoctorUtil.getHttpDefaultJsonParam(getActivity());
        param.addProperty("city_code",city_code);
        param.addProperty("identy_id",identy_id);
        param.addProperty("token",token);
        httpRequest(
                "http://app.example:8088/rmc/mobile/web",
                param,
                "S_10011",
                new HttpRequestCallBackSimple(this) {
                    @Override
                    public void onReturnString(String returnString) {
                        JsonObject o = gson.fromJson(returnString, JsonObject.class);
                        if(o != null){
                            // Success is a result of exactly 1; any other number leads to the
                            // message branch.
                            if(o.get("result").getAsInt() == 1){
                                // Gson's JsonObject keeps keys in the order they were parsed, so
                                // rows appear in the server's order and each key becomes the left
                                // label as sent.
                                for (Map.Entry<String, JsonElement> stringJsonElementEntry : o.get("data").getAsJsonObject().entrySet()) {
                                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.social_user_detail_item, null);
                                    TextView item_left = (TextView) view.findViewById(R.id.social_user_item_left);
                                    TextView item_right = (TextView) view.findViewById(R.id.social_user_item_right);
                                    item_left.setText(stringJsonElementEntry.getKey().toString());
                                    JsonElement value = stringJsonElementEntry.getValue();
                                    // Primitives print without JSON quotes, JSON null prints as
                                    // empty, and objects or arrays print as their JSON text:
                                    // {"a":"x","b":2,"c":null} yields rows a/x, b/2 and c with an
                                    // empty right side.
                                    item_right.setText(value.isJsonPrimitive() ? value.getAsString() : (value.isJsonNull() ? "" : value.toString()));
                                    // Inflating with a null parent drops the root layout sizes, so
                                    // full width and wrapped height are set explicitly before the
                                    // row is added.
                                    view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT));
                                    layout.addView(view);
                                }
                            }else {
                                String msg = o.get("message").getAsString();
                                error(TextUtils.isEmpty(msg)?"失败":msg);
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void onClick(View view) {
    }
}
