/*
 * Builds the screen for booking a personal examination: a list whose header holds the avatar,
 * spinners and date field, and whose rows show only the examination items the user has ticked.
 * initData fills totalExamBookingItems once, and the choose button opens a reusable dialog that
 * lists those items with checkboxes. Each checkbox writes straight into its item's isChecked flag.
 * When that dialog is dismissed, showCheckedExamBookingItem copies the ticked items into
 * checkedExamBookingItems, which is the list ExamBookingAdapter displays. Both adapters work on
 * the same ExamBookingItem objects, so ticks persist between openings of the dialog.
 */
package com.valdavel.doctorQH.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.lib.DatePicker;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.doctorQH.util.ImageUtil;
import com.valdavel.doctorQH.util.Size;
import com.valdavel.doctorQH.view.DatePickerDialog;
import com.valdavel.doctorQH.view.NiceSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class ExaminationBookingPersonnalActivity extends
		BaseAppCompatActivity {

	/**
	 * These Intent extras are read once in onCreate; hos_name and user_name form the title text in
	 * initActionBar.
	 */
	private String hos_code ;
	private String hos_name ;
	private String identy_id ;
	private String user_name;

	private NiceSpinner setSpinner;
	private NiceSpinner typeSpinner;
	private NiceSpinner receivingWaySpinner;
	private NiceSpinner areaSpinner;

	private TextView dateView;
	private CheckBox printMark;
	private ImageView avatar;
	private Bitmap avatarBitmap;
	private String avatarBitmapPath;

	private View empty_view;
	private TextView empty_text;
	private ProgressBar empty_progress;

	/**
	 * initData cycles through these three parallel arrays by index i%10, so each array must hold
	 * at least 10 entries.
	 */
	String[] itemNames = { "项目1", "项目2", "项目3", "项目4", "项目5", "项目6", "项目7",
			"项目8", "项目9", "项目10" };
	String[] prices = { "价格1", "价格2", "价格3", "价格4", "价格5", "价格6", "价格7",
			"价格8", "价格9", "价格10" };
	String[] newPrices = { "新价格1", "新价格2", "新价格3", "新价格4", "新价格5", "新价格6",
			"新价格7", "新价格8", "新价格9", "新价格10" };

	private ListView listView;
	private ExamBookingAdapter adapter;
	/**
	 * Holds the ticked subset of totalExamBookingItems in pool order. The main adapter is built on
	 * this very list object, so clearing and refilling it changes what the list shows once the
	 * adapter is notified.
	 */
	private ArrayList<ExamBookingItem> checkedExamBookingItems = new ArrayList<>();
	/**
	 * Every item offered in the choose dialog; its elements are the objects whose isChecked flags
	 * the dialog's checkboxes change.
	 */
	private ArrayList<ExamBookingItem> totalExamBookingItems = new ArrayList<>();
	
	/**
	 * Built on the first tap of the choose button and reused afterwards, so its dismiss listener
	 * is attached only once.
	 */
	private AlertDialog chooseDialog;
	
	private ExamBookingChooseAdapter chooseAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_examination_booking_personal);
		Intent intent=getIntent();
		hos_code = intent.getStringExtra("hospital_code");
		hos_name = intent.getStringExtra("hospital_name");
		identy_id = intent.getStringExtra("identyId");
		user_name = intent.getStringExtra("user_name");
		initActionBar();

		empty_view = findViewById(android.R.id.empty);

		empty_text = (TextView) empty_view
				.findViewById(R.id.empty_text);

		empty_progress = (ProgressBar) empty_view
				.findViewById(R.id.empty_progress);

		// The empty placeholder's text and progress spinner start hidden.
		empty_progress.setVisibility(View.GONE);
		empty_text.setVisibility(View.GONE);
		
		listView = (ListView) findViewById(R.id.item_list);

		// The header is added before setAdapter because older ListView versions reject headers
		// added after an adapter is set.
		listView.addHeaderView(getHeaderView());
		
		adapter = new ExamBookingAdapter(this, checkedExamBookingItems);
		
		listView.setAdapter(adapter);
		
		// Fills the item pool after the adapter exists; the visible list stays empty until the
		// user ticks items in the choose dialog.
		initData();
	}

	/**
	 * Replaces the default action bar title with a custom back/confirm bar. The title reads
	 * hos_name(user_name), and a missing extra shows as the text null through string
	 * concatenation.
	 */
	private void initActionBar() {
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = this
				.getLayoutInflater();
		View v = inflator.inflate(R.layout.layout_title_back_bar_confirm,
				null);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		bar.setCustomView(v, layout);
		// The custom view's parent is the support Toolbar; zeroing its content insets lets the
		// custom bar span the full width.
		Toolbar parent = (Toolbar) v.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		TextView textview = (TextView) v.findViewById(R.id.title_text);
		textview.setText(hos_name+"("+user_name+")");
	}

	public void onCancelEvent(View view) {
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Shared click handler that dispatches on the view id: avatar opens image selection, date
	 * opens a date picker, and btn_choose_item opens the item chooser.
	 */
	public void onClickEvent(View view){
		int id = view.getId();
		switch (id) {
		case R.id.avatar:
			showSelectFile(getCurrentFocus(), null, new Size(500, 500));
			break;
		case R.id.date:
			Calendar c = Calendar.getInstance();
			// The picker starts at the date already shown when that text parses as yyyy-MM-dd; any
			// other text leaves the calendar at the current date.
			Date d = DoctorUtil.stringToDate("yyyy-MM-dd", dateView.getText().toString());
			if(d != null)
				c.setTime(d);
		    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener(){

				@Override
				public void onDateSet(DatePicker view, int year, int month,
						int day) {
					// Writes the picked date back in the same yyyy-MM-dd form, so the next opening
					// can parse it again.
					dateView.setText(DoctorUtil.formatDate("yyyy-MM-dd", year, month, day));
				}
		    };
		    DatePickerDialog dialog = null;
		    // Honeycomb and later get the holo light theme; older versions use the constructor
		    // without a theme.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dialog = new DatePickerDialog(this,android.app.AlertDialog.THEME_HOLO_LIGHT,"请选择预约日期", listener, 
		        		c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			} else { 
					dialog = new DatePickerDialog(this,"请选择预约日期", listener, 
				        		c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			}
		    dialog.show();
			break;
		case R.id.btn_choose_item:
			if(chooseDialog == null){
				AlertDialog.Builder builder = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					builder = new AlertDialog.Builder(this,3);
				}else{
					builder = new AlertDialog.Builder(this);
				}
				
				chooseAdapter = new ExamBookingChooseAdapter(this, totalExamBookingItems);

				// No item click listener is given, so tapping a row does nothing by itself; only
				// each row's checkbox changes state.
				chooseDialog = builder.
					setAdapter(chooseAdapter, null).setNegativeButton("完成", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
				// Every dismissal, whether through the 完成 button or otherwise, rebuilds the
				// visible list from the ticked items.
				chooseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						showCheckedExamBookingItem();
					}
				});
				
			}
			
			// Rebinds the chooser to the current pool before each show, so it reflects
			// totalExamBookingItems as it stands now.
			chooseAdapter.setData(totalExamBookingItems);
			chooseAdapter.notifyDataSetChanged();
			
			chooseDialog.show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Rebuilds checkedExamBookingItems from scratch: the list is cleared first, then every pool
	 * item with isChecked set is appended in pool order. For example, ticking the items at pool
	 * positions 2 and 5 shows them as rows 1 and 2. The adapter is then rebound and notified so
	 * the ListView redraws.
	 */
	protected void showCheckedExamBookingItem() {
		if(checkedExamBookingItems == null){
			checkedExamBookingItems = new ArrayList<>();
		}
		
		checkedExamBookingItems.clear();
		
		// With no pool the method returns right after clearing, which leaves the visible list
		// empty without notifying the adapter.
		if(totalExamBookingItems == null){
			totalExamBookingItems = new ArrayList<>();
			return;
		}
		
		for(int i=0; i<totalExamBookingItems.size(); i++){
			if(totalExamBookingItems.get(i).isChecked)
				checkedExamBookingItems.add(totalExamBookingItems.get(i));
		}
		
		adapter.setData(checkedExamBookingItems);
		adapter.notifyDataSetChanged();
	}

	public void onConfirmEvent(View view){
		view.getId();
	}
	
	/**
	 * Creates 20 items whose names and prices repeat every 10 through i%10; for i = 13 the index
	 * is 3, which gives the fourth entry of each array. Ids are the current time in milliseconds
	 * plus i, so items made in one call get distinct ids and equals can tell them apart even when
	 * their names repeat.
	 */
	private void initData(){
		for(int i=0 ; i<20; i++){
			ExamBookingItem item=new ExamBookingItem();
			item.id=String.valueOf(System.currentTimeMillis() + i);
			item.item_name=itemNames[i%10];
			item.price=prices[i%10];
			item.new_price=newPrices[i%10];
			totalExamBookingItems.add(item);
		}
	}
	
	
	/**
	 * Inflates the form header and keeps its widgets in fields for the later handlers; only
	 * setSpinner gets a data source here.
	 */
	private View getHeaderView() {
		View header = LayoutInflater.from(this)
				.inflate(R.layout.activity_examination_booking_personal_header, null);

		avatar = (ImageView) header.findViewById(R.id.avatar);

		printMark = (CheckBox) header.findViewById(R.id.print_mark);

		setSpinner = (NiceSpinner) header.findViewById(R.id.set);

		LinkedList<String> dataset = new LinkedList<>(Arrays.asList("One",
				"Two", "Three", "Four", "Five", "Six", "Seven", "Eight",
				"Nine", "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen",
				"Fifteen", "Sixteen", "Seventeen", "Eighteen"));

		setSpinner.attachDataSource(dataset);
		
		typeSpinner = (NiceSpinner) header.findViewById(R.id.type);

		receivingWaySpinner = (NiceSpinner) header.findViewById(R.id.receiving_way);

		areaSpinner = (NiceSpinner) header.findViewById(R.id.area);
		
		dateView = (TextView) header.findViewById(R.id.date);

		return header;
	}

	/**
	 * Shows the ticked items and recycles row views through a ViewHolder stored as the view tag.
	 */
	class ExamBookingAdapter extends BaseAdapter{

		private ArrayList<ExamBookingItem> items;
		private LayoutInflater inflater;
		private Context context;

		public ExamBookingAdapter(Context context, ArrayList<ExamBookingItem> items) {
			super();
			this.context = context;
			// A null list becomes an empty one, so getCount never has to check for null.
			this.items = items == null ? new ArrayList<ExamBookingItem>() : items;
			inflater = LayoutInflater.from(context);
		}
		
		public void setData(ArrayList<ExamBookingItem> items){
			this.items = items == null ? new ArrayList<ExamBookingItem>() : items;
		}


		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public Object getItem(int position) {

			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			// Row ids are positions, so they shift whenever the ticked set changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View reusedView = convertView;
			// Only newly inflated rows get a holder; a recycled convertView already carries one in
			// its tag from this branch.
			if (reusedView == null) {
				ViewHolder holder = new ViewHolder();
				reusedView = inflater.inflate(R.layout.activity_examination_booking_personal_item_checked, parent, false);
				holder.order_no= (TextView) reusedView.findViewById(R.id.order_no);
				holder.name = (TextView) reusedView.findViewById(R.id.name);
				holder.price = (TextView) reusedView.findViewById(R.id.price);
				holder.new_price = (TextView) reusedView.findViewById(R.id.new_price);
				reusedView.setTag(holder);
			}
			bindView(reusedView, position);
			return reusedView;
		}

		private void bindView(View convertView, int position) {
			ExamBookingItem item = (ExamBookingItem) getItem(position);
			if (item == null)
				return;
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// The order number is one-based, so position 0 shows 1. Null fields render as empty
			// text, so a recycled row never keeps an older item's value.
			if(null != holder.order_no) holder.order_no.setText(String.valueOf(position+1));
			if(null != holder.name) holder.name.setText(item.item_name!=null?item.item_name:"");			
			if(null != holder.price) holder.price.setText(item.price!=null?item.price:"");			
			if(null != holder.new_price) holder.new_price.setText(item.new_price!=null?item.new_price:"");		
			
		}

		class ViewHolder {
			TextView order_no;
			TextView name;
			TextView price;
			TextView new_price;
		}
	}	

	/**
	 * Lists every pool item with a checkbox for the choose dialog.
	 */
	class ExamBookingChooseAdapter extends BaseAdapter{

		private ArrayList<ExamBookingItem> items;
		private LayoutInflater inflater;
		private Context context;
		private ViewHolder holder;
		public ExamBookingChooseAdapter(Context context, ArrayList<ExamBookingItem> items) {
			super();
			this.context = context;
			this.items = items == null ? new ArrayList<ExamBookingItem>() : items;
			inflater = LayoutInflater.from(context);
		}
		
		public void setData(ArrayList<ExamBookingItem> items){
			this.items = items == null ? new ArrayList<ExamBookingItem>() : items;
		}


		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public Object getItem(int position) {

			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row instead of reusing convertView, so the checkbox
			// listener set below belongs to this item alone. holder is a field, but it is only
			// used within this call.
			holder = new ViewHolder();
			final ExamBookingItem item = (ExamBookingItem) getItem(position);
			convertView = inflater.inflate(R.layout.activity_examination_booking_personal_item_choose, parent, false);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.check_box);
			
			convertView.setTag(holder);
			
			if(null != holder.name) holder.name.setText(item.item_name!=null?item.item_name:"");
			
			if(holder.checkBox != null){
				// The saved state is applied before the listener is attached, so restoring it does
				// not write back into the item.
				holder.checkBox.setChecked(item.isChecked);
				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Writes straight into the shared item, which showCheckedExamBookingItem
						// reads when the dialog closes.
						item.isChecked = isChecked;
					}
				});
			}
			
			return convertView;
		}
		
		class ViewHolder{
			TextView name;
			CheckBox checkBox;
		}
	}
	
	
	
	/**
	 * Keeps the selected image path and its decoded bitmap. The avatar changes only when decoding
	 * yields a bitmap, so a failed decode keeps the previous image.
	 */
	@Override
	protected void onGetImageResult(String resultPath, Object extra) {
		this.avatarBitmapPath = resultPath;
		this.avatarBitmap = ImageUtil.getBitmapByPath(resultPath);
		if(avatarBitmap != null)
			avatar.setImageBitmap(avatarBitmap);
	}
	
	private Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			empty_text.setVisibility(View.VISIBLE);
			empty_progress.setVisibility(View.GONE);
			String str = (String) msg.obj;
			SweetAlertDialog dialog = new SweetAlertDialog(
					ExaminationBookingPersonnalActivity.this,
					SweetAlertDialog.ERROR_TYPE);
			dialog.setContentText(str)
					.setConfirmText("确认")
					.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								public void onClick(
										SweetAlertDialog sweetAlertDialog) {
									sweetAlertDialog.cancel();
								}
							});

			dialog.show();
		};
	};

	/**
	 * Mutable record shared by both adapters; isChecked is the only state the chooser changes.
	 */
	class ExamBookingItem{
		public boolean isChecked = false;
		public String orderNo;
		public String id;
		public String item_name;
		public String price;
		public String new_price;
		
		@Override
		public boolean equals(Object object) {
			if(object instanceof ExamBookingItem){
				ExamBookingItem item = (ExamBookingItem)object;
				if(item.id != null && this.id != null){
					return this.id.equalsIgnoreCase(item.id);
				}else
					return false;
			}
			return super.equals(object);
		}
	}
}
