/*
 * Lets the user pick one department of the current hospital and hands it back to the caller as an
 * activity result. onCreate reads the hospital code, area code and token, wires the search box and
 * list, then fetches departments once with getDepartmentData, which fills the shared departments
 * list behind the adapter. Submitting or closing the search box calls updateListView, which
 * rebinds the list to either the full list or a filtered copy. The empty view shows a spinner
 * until the first load ends and a text message after that.
 */
package com.valdavel.doctorQH.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.adapter.ChooseAdapter;
import com.valdavel.doctorQH.fragment.ChooseDepartMentFragment;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.LogUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class ChooseDepartmentActivity extends BaseAppCompatActivity{
    private ChooseAdapter<ChooseDepartMentFragment.DepartMent> leftAdapter;

    private View empty_view;

    private TextView empty_text;

    private ProgressBar empty_progress;

    private ListView listView;

    private String hos_name;

    private String hos_code;

    private String area_code;

    private ArrayList<ChooseDepartMentFragment.DepartMent> departments;

    private String token;

    private String search;

    private SearchView searchView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionBar();

        hos_name = prefs.getString("hospital_name",null);
        // An explicit hospital_code extra takes priority over the stored preference, so a caller
        // can ask for another hospital without changing the saved choice.
        hos_code = getIntent().hasExtra("hospital_code") ? getIntent().getStringExtra("hospital_code") : prefs.getString("hospital_code",null);
        token = prefs.getString("token",null);
        // May be null; getDepartmentData only sends area_code when it is non-empty.
        area_code = getIntent().getStringExtra("area_code");

        setContentView(R.layout.activity_choose_department);

        //没有数据的时候显示
        empty_view = findViewById(android.R.id.empty);
        empty_text = (TextView)empty_view.findViewById(R.id.empty_text);
        empty_progress = (ProgressBar)empty_view.findViewById(R.id.empty_progress);
        // The spinner shows while the first request is pending; the text replaces it once the
        // request ends empty or a search runs.
        empty_progress.setVisibility(View.VISIBLE);
        empty_text.setVisibility(View.GONE);

        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setQueryHint("科室查询");
        // Opens the search field right away instead of showing only the search icon.
        searchView.setIconified(false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                View view = getCurrentFocus();

                if(view!=null){
                    imm.hideSoftInputFromWindow(view.getWindowToken(),0);
                }

                search = query.trim();
                // After a search the empty view shows text, not the spinner, so a search with no
                // match reads as "nothing found" and not as still loading.
                empty_progress.setVisibility(View.GONE);
                empty_text.setVisibility(View.VISIBLE);
                updateListView(search);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing only records the text; filtering waits for submit, and returning true
                // stops the default handling.
                search = newText.trim();
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                View view = getCurrentFocus();

                if(view!=null){
                    imm.hideSoftInputFromWindow(view.getWindowToken(),0);
                }
                // Clearing search makes updateListView rebind the unfiltered list.
                search = null;
                empty_progress.setVisibility(View.GONE);
                empty_text.setVisibility(View.VISIBLE);
                updateListView(search);
                return true;
            }
        });

        listView = (ListView) findViewById(R.id.choose_list_left);

        listView.setEmptyView(empty_view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter now set on the list, so a position in a filtered
                // list maps to the right department.
                ChooseDepartMentFragment.DepartMent department = (ChooseDepartMentFragment.DepartMent)parent.getAdapter().getItem(position);
                Intent intent = new Intent();
                intent.putExtra("department_code", department.dept_code);
                intent.putExtra("department_name", department.dept_name);
                intent.putExtra("room_id",department.room_id);
                // The caller reads department_code, department_name and room_id from this intent.
                setResult(RESULT_OK,intent);
                finish();
                // Passing 0 for both animations closes the screen with no transition.
                overridePendingTransition(0,0);
            }
        });

        departments = new ArrayList<>();

        // This adapter wraps departments itself, so the addAll plus notifyDataSetChanged in the
        // response handler updates the list in place.
        leftAdapter = new ChooseAdapter<ChooseDepartMentFragment.DepartMent>(this,R.layout.choose_department_item,departments);

        listView.setAdapter(leftAdapter);

        getDepartmentData();
    }

    private void initActionBar(){
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        View actionbar_custom = getLayoutInflater().inflate(R.layout.layout_title_back_bar,null);
        bar.setCustomView(actionbar_custom, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        Toolbar parent = (Toolbar)actionbar_custom.getParent();
        parent.setContentInsetsAbsolute(0,0);
        TextView title = (TextView)actionbar_custom.findViewById(R.id.title_text);
        title.setText("科室");
    }

    public void onCancelEvent(View view){
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0,0);
    }

    private void getDepartmentData(){
        JsonObject object = DoctorUtil.getHttpDefaultJsonParam(this);
        object.addProperty("hos_code",hos_code);
        if(!TextUtils.isEmpty(area_code)){
            object.addProperty("area_code",area_code);
        }

        // The log line is written before the token is added, so the token does not appear in it.
        LogUtil.e("bs_code", "object:" + object);

        object.addProperty("token",token);

        // The third argument is the request code the server uses to pick the operation; the
        // callback is the variant that shows no progress dialog.
        httpRequest("http://app.health-portal.example:8088/rmc/mobile/web", object, "S_01020", new HttpRequestCallBackSimpleNoDialog(this) {
            @Override
            public void error(Object data) {
                // Failures are handed to errorHandler as message what 1, with the error text or
                // data as obj.
                Message message = new Message();
                message.what = 1;
                message.obj = data;
                errorHandler.sendMessage(message);
            }
            @Override
            public void onReturnString(String returnString) {
                LogUtil.e("S_01020", "returnString:" + returnString);

                // The TypeToken keeps the generic type, so data_list is parsed as DepartMent
                // objects and not as generic maps.
                HttpRequestResult<ChooseDepartMentFragment.DepartMent> result =
                        gson.fromJson(returnString, new TypeToken<HttpRequestResult<ChooseDepartMentFragment.DepartMent>>() {
                        }.getType());

                // Three outcomes: result 1 with items appends them; result 1 with no items, or an
                // unparseable body, shows the empty text; any other result goes to error with the
                // server message or a fixed fallback.
                if (result != null) {
                    if (result.result == 1) {
                        if (result.data_list!= null && result.data_list.size() > 0) {
                            // The list is created empty in onCreate and filled only here, so this
                            // append holds the whole department list.
                            departments.addAll(result.data_list);
                            leftAdapter.notifyDataSetChanged();
                        }else {
                            empty_text.setVisibility(View.VISIBLE);
                            empty_progress.setVisibility(View.GONE);
                        }
                    } else {
                        error(TextUtils.isEmpty(result.message) ? "失败" : result.message);
                    }
                } else {
                    empty_text.setVisibility(View.VISIBLE);
                    empty_progress.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Rebuilds the list's adapter for a search term. A null or empty term binds the full list
     * again. Otherwise it keeps departments whose name contains the term as a case-sensitive
     * substring: with names "Cardiology" and "Neurology", the term "logy" keeps both and "Card"
     * keeps only the first. When departments is empty the adapter is left as it is.
     */
    private void updateListView(String search){
        if(TextUtils.isEmpty(search)){
                // The field is replaced as well as the list's adapter, so later uses of
                // leftAdapter point at the adapter now shown.
                leftAdapter = new ChooseAdapter<ChooseDepartMentFragment.DepartMent>(this, R.layout.choose_department_item, departments);

                listView.setAdapter(leftAdapter);
        }else{
            ArrayList<ChooseDepartMentFragment.DepartMent> tempList = new ArrayList<>();

            if(departments!=null&&!departments.isEmpty()){
                for(ChooseDepartMentFragment.DepartMent temp:departments){
                    if(temp!=null&&temp.dept_name.contains(search)){
                        tempList.add(temp);
                    }
                }

                leftAdapter = new ChooseAdapter<ChooseDepartMentFragment.DepartMent>(this, R.layout.choose_department_item, tempList);

                listView.setAdapter(leftAdapter);
            }
        }
    }
}
