/*
 * Shows the medical cards that one person holds at one hospital as a list, each with a generated
 * barcode, and lets the user switch hospital, switch to a family member, or bind a new card.
 * onCreate reads the hospital and person from the launch extras, or else from shared preferences,
 * and then calls getMedicalCard, which clears the list and refills it from a server request. When
 * extras are given the screen runs in selection mode: tapping a card returns its type code and
 * number to the caller, and the hospital and person controls are hidden. Barcode bitmaps are
 * generated once per card number and kept in a soft-reference cache that the adapter reads while
 * drawing rows.
 */
package com.valdavel.doctorQH.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.FamilyInfo;
import com.valdavel.doctorQH.model.HttpRequestCallBackSimpleNoDialog;
import com.valdavel.doctorQH.model.HttpRequestResult;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.WriterException;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MedicalCardActivity extends BaseAppCompatActivity {

	private Bundle intentExtras;
	private ArrayList<MedicalCardItem> datas;
	private MedicalCardAdapter adapter;
	/**
	 * Barcode bitmaps keyed by card number. Soft references let the system reclaim them under
	 * memory pressure, so every reader must handle a cleared reference by generating the bitmap
	 * again.
	 */
	private Map<String, SoftReference<Bitmap>> barcodeImgCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	private View empty_view;
	private ProgressBar empty_progress;
	private TextView empty_text;
	private TextView title;
	private String hos_name;
	private String hos_code;
	private String identy_id;
	/**
	 * Person whose cards are being requested. It starts as the logged-in user and changes when a
	 * family member is picked from the popup; identy_id itself never changes.
	 */
	private String choose_identy_id;
	private String user_name;
	private String token;
	private SharedPreferences prefs;
	private ImageButton title_confirm;
	private Button submit;
	private PopupMenu popup;

	private ArrayList<FamilyInfo> familyInfos;
	private float density;
	private ListView listView;
	private ImageView qrcodeView;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_card);
		
		prefs = getSharedPreferences("com.valdavel.doctorQH", MODE_PRIVATE);
		token = prefs.getString("token", null);

		intentExtras = getIntent().getExtras();

		// Extras mean another screen started this one to pick a card. Without extras the hospital
		// and user come from the values saved in preferences.
		if (intentExtras != null) {
			hos_code = intentExtras.getString("hospital_code");
			hos_name = intentExtras.getString("hospital_name");
			identy_id = intentExtras.getString("identyId");
			user_name = intentExtras.getString("user_name");
		} else {
			hos_code = prefs.getString("hospital_code", null);
			hos_name = prefs.getString("hospital_name", null);
			identy_id = prefs.getString("identyId", null);
			user_name = prefs.getString("user_name", null);
		}
		choose_identy_id = identy_id;

		initActionBar();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;

		empty_view = LayoutInflater.from(this).inflate(R.layout.list_empty_view, null);
		empty_text = (TextView) empty_view.findViewById(R.id.empty_text);
		empty_progress = (ProgressBar) empty_view.findViewById(R.id.empty_progress);
		qrcodeView = (ImageView) findViewById(R.id.qrcode);
		listView = (ListView) findViewById(R.id.medical_card_list);
		((ViewGroup) listView.getParent()).addView(empty_view);
		listView.setEmptyView(empty_view);
		// Only in selection mode does a row tap return a result; otherwise rows react only through
		// their barcode click.
		if (intentExtras != null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					MedicalCardItem clickItem = (MedicalCardItem) parent.getItemAtPosition(position);

					Intent intent = new Intent();
					intent.putExtra("treat_card_type_code", clickItem.card_type_code);
					intent.putExtra("treat_card", clickItem.card_no);

					setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(0, 0);
				}
			});
		}

		// The adapter holds this same list object, so clearing or filling datas and then calling
		// notifyDataSetChanged is how the rows are refreshed.
		datas = new ArrayList<>();
		adapter = new MedicalCardAdapter(this, datas);
		listView.setAdapter(adapter);

		familyInfos = new ArrayList<>();

		getMedicalCard();
	}

	private void initActionBar() {
		android.support.v7.app.ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		LayoutInflater inflator = this.getLayoutInflater();
		View customView = inflator.inflate(R.layout.layout_title_back_menu, null);
		ab.setCustomView(customView, new android.support.v7.app.ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		// The custom view's parent is the support Toolbar; zero insets let the title bar span the
		// full width.
		Toolbar parent = (Toolbar) customView.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		title = (TextView) customView.findViewById(R.id.title_text);
		title.setText(hos_name);
		title_confirm = (ImageButton) customView.findViewById(R.id.title_confirm);
		// In selection mode the hospital title, person picker and submit button are disabled or
		// hidden, so the caller's hospital and person stay fixed.
		if (intentExtras != null) {
			title.setEnabled(false);
			title_confirm.setEnabled(false);
			submit = (Button) findViewById(R.id.doctor_confirm_submit);
			submit.setVisibility(View.INVISIBLE);
			title_confirm.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Request code 4 is matched in onActivityResult, which takes the new hospital code and name
	 * from the result and reloads.
	 */
	public void onSelectEvent(View v) {
		Intent i = new Intent(this, ChooseHospitalActivity.class);
		i.putExtra("startActivityForResult", true);
		startActivityForResult(i, 4);
		overridePendingTransition(0, 0);
	}

	/**
	 * Request code 2 makes onActivityResult reload the cards when binding returns RESULT_OK.
	 */
	public void onAddEvent(View v) {
		startActivityForResult(new Intent(this, BindingCardActivity.class), 2);
		overridePendingTransition(0, 0);
	}

	public void onConfirmEvent(View v) {
		// The popup is built on the first tap only. That tap does not show it right away:
		// getFamilyInfo shows it after the family request finishes, whether it succeeds or fails.
		// Later taps just show the menu already built.
		if (popup == null) {
			popup = new PopupMenu(this, title_confirm, Gravity.BOTTOM);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					int itemId = item.getItemId();
					// Menu id 0 is the user, and id i+1 is familyInfos[i]; for example, id 2
					// selects familyInfos.get(1).
					if (itemId != 0) {
						FamilyInfo fi = familyInfos.get(itemId - 1);
						choose_identy_id = fi.identyId;
					} else {
						choose_identy_id = identy_id;
					}
					getMedicalCard();
					return true;
				}
			});

			popup.getMenu().add(1, 0, 0, user_name);
			getFamilyInfo();
		} else {
			popup.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2:
			if (resultCode == RESULT_OK) {
				getMedicalCard();
			}
			break;
		case 4:
			if (resultCode == RESULT_OK) {
				hos_code = data.getStringExtra("hospital_code");
				hos_name = data.getStringExtra("hospital_name");
				title.setText(hos_name);
				getMedicalCard();
			}
			break;
		}
	}

	public void onCancelEvent(View v) {
		this.finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that creates it. This one is made
	 * while the activity is constructed, so the error dialog and empty-view changes run on that
	 * thread. msg.obj carries the text to show.
	 */
	private Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			String message = (String) msg.obj;

			empty_text.setVisibility(View.VISIBLE);
			empty_progress.setVisibility(View.GONE);

			SweetAlertDialog dialog = new SweetAlertDialog(MedicalCardActivity.this, SweetAlertDialog.ERROR_TYPE).setContentText(message).setConfirmText("确认")
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismiss();
						}

					});
			dialog.show();
		}
	};

	public void getMedicalCard() {
		// Shows the spinner and empties the list before the request, so cards from the previous
		// hospital or person disappear while the new ones load.
		empty_progress.setVisibility(View.VISIBLE);
		empty_text.setVisibility(View.GONE);

		datas.clear();
		adapter.notifyDataSetChanged();

		// The default parameters are extended with the hospital and the chosen person, not the
		// logged-in user, together with the stored token.
		JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
		params.addProperty("hos_code", hos_code);
		params.addProperty("identy_id", choose_identy_id);
		params.addProperty("token", token);
		httpRequest("http://app.hospital.example:8088/rmc/mobile/web", params, "S_07020", new HttpRequestCallBackSimpleNoDialog(this) {
			@Override
			public void onReturnString(String ret) {
				HttpRequestResult<MedicalCardItem> medicalCard = gson.fromJson(ret, new TypeToken<HttpRequestResult<MedicalCardItem>>() {
				}.getType());
				if (medicalCard != null) {
					// A result of 1 with a non-empty data_list fills the list. Any other result
					// goes through error() to the dialog, and an empty or unparsable reply only
					// swaps the spinner for the empty text.
					if (medicalCard.result == 1) {
						if (medicalCard.data_list != null && medicalCard.data_list.size() > 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									datas.clear();
									datas.addAll(medicalCard.data_list);
									// Barcodes for every card are generated here, before the rows
									// are redrawn, so getView usually finds them already in the
									// cache.
									putAllBarcodeBitmap(datas);
									adapter.notifyDataSetChanged();
								}
							});
						} else {
							empty_text.setVisibility(View.VISIBLE);
							empty_progress.setVisibility(View.GONE);
						}
					} else {
						error(medicalCard.message);
					}
				} else {
					empty_text.setVisibility(View.VISIBLE);
					empty_progress.setVisibility(View.GONE);
				}
			}

			@Override
			public void error(Object message) {
				// Routes the message through errorHandler so the dialog is built on the handler's
				// thread instead of the callback's.
				Message msg = new Message();
				msg.what = 1;
				msg.obj = message;
				errorHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Always asks for the logged-in user's family (identy_id), not the currently chosen person. It
	 * only appends menu entries; the caller must already have created popup.
	 */
	private void getFamilyInfo() {

		JsonObject params = DoctorUtil.getHttpDefaultJsonParam(this);
		params.addProperty("identy_id", identy_id);
		params.addProperty("token", token);

		httpRequest("http://app.hospital.example:8088/rmc/mobile/web", params, "S_03010", new HttpRequestCallBackSimpleNoDialog(this) {
			@Override
			public void onReturnString(String ret) {
				HttpRequestResult<FamilyInfo> familyinfo = gson.fromJson(ret, new TypeToken<HttpRequestResult<FamilyInfo>>() {
				}.getType());
				if (familyinfo != null) {
					if (familyinfo.result == 1) {
						if (familyinfo.data_list != null && familyinfo.data_list.size() > 0) {
							familyInfos.addAll(familyinfo.data_list);
							// Entries get ids 1..n in list order, matching the itemId - 1 lookup
							// in the menu listener.
							for (int i = 0; i < familyInfos.size(); i++) {
								FamilyInfo fi = familyInfos.get(i);
								popup.getMenu().add(1, i + 1, 0, fi.name);
							}
						}
					}
				}
				popup.show();
			}

			@Override
			public void error(Object message) {
				popup.show();
			}
		});
	}

	/**
	 * Builds the barcode at 300 dp wide and one third as high, the same size as in the list. With
	 * density 2.0 that is 600 by 200 pixels. If generation throws, the dialog opens with an empty
	 * image view.
	 */
	private void showQRCodeDialog(String data) {
		View view = LayoutInflater.from(this).inflate(R.layout.medical_card_barcode, null);
		ImageView barcode = (ImageView) view.findViewById(R.id.barcode);
		Bitmap bitmap = null;
		try {
			bitmap = DoctorUtil.createBarcode(data, (int) (300 * density), (int) (300 * density) / 3, 0);
		} catch (WriterException e) {
			e.printStackTrace();
		}

		if (bitmap != null) {
			barcode.setImageBitmap(bitmap);
		}

		new AlertDialog.Builder(this).setView(view).create().show();
	}

	/**
	 * One card from the server response. The four public fields are filled by Gson from the fields
	 * of the same names.
	 */
	public static class MedicalCardItem implements HttpRequestResult.DataCheck {

		public String card_no;
		public String card_type;
		public String card_type_code;
		public String name;

		@Override
		public boolean checkValidity() {
			return false;
		}
	}

	/**
	 * Fills the cache for each card that has a number, skipping null items and null numbers.
	 */
	private void putAllBarcodeBitmap(ArrayList<MedicalCardItem> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		for (MedicalCardItem mci : list) {
			if (mci != null && mci.card_no != null) {
				putBarcodeBitmap(mci.card_no);
			}
		}
	}

	private void putBarcodeBitmap(String data) {
		if (data != null) {
			putBitmap(data, null);
		}
	}

	/**
	 * Returns the cached bitmap when its soft reference still holds one; otherwise it generates a
	 * new bitmap and stores it. A failed generation stores a reference to null, so the next call
	 * regenerates the bitmap rather than returning a stale empty entry.
	 */
	private Bitmap getBarcodeBitmap(String data) {
		SoftReference<Bitmap> srb = barcodeImgCache.get(data);
		Bitmap bitmap = null;
		if (srb == null) {
			try {
				bitmap = DoctorUtil.createBarcode(data, (int) (300 * density), (int) (300 * density) / 3, 0);
			} catch (WriterException e) {
				e.printStackTrace();
			}
			srb = new SoftReference<Bitmap>(bitmap);
			barcodeImgCache.put(data, srb);
		} else {
			bitmap = srb.get();
			if (bitmap == null) {
				try {
					bitmap = DoctorUtil.createBarcode(data, (int) (300 * density), (int) (300 * density) / 3, 0);
				} catch (WriterException e) {
					e.printStackTrace();
				}
				srb = new SoftReference<Bitmap>(bitmap);
				barcodeImgCache.put(data, srb);
			}
		}

		return bitmap;
	}

	/**
	 * Stores the given bitmap under key, or generates one from key when bitmap is null. It returns
	 * what was stored, which can be null if generation threw. A null key stores nothing and
	 * returns the bitmap unchanged.
	 */
	public Bitmap putBitmap(String key, Bitmap bitmap) {
		if (key != null) {
			if (bitmap != null) {
				SoftReference<Bitmap> srb = new SoftReference<>(bitmap);
				barcodeImgCache.put(key, srb);
			} else {
				try {
					bitmap = DoctorUtil.createBarcode(key, (int) (300 * density), (int) (300 * density) / 3, 0);
				} catch (WriterException e) {
					e.printStackTrace();
				}
				SoftReference<Bitmap> srb = new SoftReference<>(bitmap);
				barcodeImgCache.put(key, srb);
			}
		}
		return bitmap;
	}

	/**
	 * Renders datas, the activity's own list, so each row reads the activity's current hos_name
	 * and density and shares the barcode cache.
	 */
	class MedicalCardAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private ArrayList<MedicalCardItem> cards;
		private ViewHolder holder;

		public MedicalCardAdapter(Context context, ArrayList<MedicalCardItem> cards) {
			this.context = context;
			this.cards = cards;
			inflater = LayoutInflater.from(this.context);
		}

		/**
		 * Replaces the list reference. After this the adapter no longer sees changes made to
		 * datas.
		 */
		public void setData(ArrayList<MedicalCardItem> data) {
			this.cards = data;
		}

		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public MedicalCardItem getItem(int i) {
			return cards.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh holder is created each call but replaced by the tagged one when convertView
			// is recycled; only newly inflated rows store it.
			holder = new ViewHolder();
			final MedicalCardItem detailItem = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_medical_card_item, parent, false);
				holder.card_type = (TextView) convertView.findViewById(R.id.card_type);
				holder.hos_name = (TextView) convertView.findViewById(R.id.hos_name);
				holder.card_no = (TextView) convertView.findViewById(R.id.card_no);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.backgroud = (ImageView)convertView.findViewById(R.id.image_view);
				holder.barcode = (ImageView)convertView.findViewById(R.id.barcode);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Falls back to wrap-content width and 150 dp height when the image has no layout
			// params yet, for example 300 px at density 2.0.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.backgroud.getLayoutParams();
			if(params == null){
				params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, (int) (150 * density));
			}
			// Type "01" masks the number: each digit that has six digits before it and four after
			// it becomes "*". For example "123456789012345678" shows as "123456********5678".
			// Types "01" and "11" get 12 px side margins, and every other type gets none.
			if (TextUtils.equals(detailItem.card_type_code, "01")) {
				holder.backgroud.setImageResource(R.drawable.medical_card_item_bg_1);
				params.setMargins(12, 0, 12, 0);
				// 脱敏处理
				holder.card_no.setText(detailItem.card_no == null ? "" : detailItem.card_no.replaceAll("(?<=\\d{6})\\d(?=\\d{4})", "*"));
			} else if (TextUtils.equals(detailItem.card_type_code, "11")) {
				holder.backgroud.setImageResource(R.drawable.medical_card_item_bg_3);
				params.setMargins(12, 0, 12, 0);
				holder.card_no.setText(detailItem.card_no);
			} else {
				holder.backgroud.setImageResource(R.drawable.medical_card_item_bg_2);
				params.setMargins(0, 0, 0, 0);
				holder.card_no.setText(detailItem.card_no);
			}
			
			holder.backgroud.setLayoutParams(params);

			// Each lookup is null-checked because the row layout may lack some of these views.
			if (holder.card_type != null) {
				holder.card_type.setText(detailItem.card_type == null ? "" : String.valueOf(detailItem.card_type));
			}
			if (holder.hos_name != null) {
				holder.hos_name.setText(hos_name == null ? "" : hos_name);
			}
			if (holder.name != null) {
				holder.name.setText(detailItem.name == null ? "" : detailItem.name);
			}
			if (holder.barcode != null) {
				// Rows without a card number hide the barcode and clear its listener, so a
				// recycled view does not keep the previous card's barcode or click action.
				if(!TextUtils.isEmpty(detailItem.card_no)) {
					holder.barcode.setVisibility(View.VISIBLE);
					Bitmap barcodeBitmap = getBarcodeBitmap(detailItem.card_no);
					if (barcodeBitmap != null) {
						holder.barcode.setImageBitmap(barcodeBitmap);
					}
					// Tapping the small barcode opens the same number in a dialog through
					// showQRCodeDialog.
					holder.barcode.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showQRCodeDialog(detailItem.card_no);
						}
					});
				} else {
					holder.barcode.setVisibility(View.GONE);
					holder.barcode.setOnClickListener(null);
				}
			}
			return convertView;
		}

		public class ViewHolder {
			public TextView card_type;
			public TextView hos_name;
			public TextView card_no;
			public TextView name;
			public ImageView backgroud;
			public ImageView barcode;
		}

	}

}
