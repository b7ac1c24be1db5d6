/*
 * Chat screen for the two parties in a ChatRecord passed as the "chatRecord" extra. A missing
 * record, sender or receiver closes the screen at once. CdxtMessageHelper sends text and images,
 * receives messages and loads history. Its onNormalMessage callback posts each message to the UI
 * thread, where the adapter inserts it and keeps the list sorted by NormalMessage.COMPARATOR. Text
 * goes out from the send button and images from onSelectImageLocal. onDestroy finishes the helper
 * only if it was created.
 */
package com.valdavel.doctorQH.activity.wz;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valdavel.doctor.R;
import com.valdavel.doctorQH.activity.base.BaseAppCompatActivity;
import com.valdavel.doctorQH.model.wz.ChatRecord;
import com.valdavel.doctorQH.model.wz.NormalMessage;
import com.valdavel.doctorQH.util.DoctorUtil;
import com.valdavel.message.CdxtMessageCallback;
import com.valdavel.message.CdxtMessageHelper;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WZChatActivity extends BaseAppCompatActivity {
	/**
	 * The same list instance is handed to the adapter, which adds to it directly.
	 */
	private List<NormalMessage> mList = new ArrayList<NormalMessage>();
	/**
	 * Compared with each message's senderId to choose the right-hand bubble layout.
	 */
	private String IDENTY_ID;// 用户ID
	private EditText inputTextView;
	private TextMessageAdapter adapter;
	private ListView contentListView;
	private Button butSend;
	private CdxtMessageHelper helper;
	private ChatRecord chatRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		IDENTY_ID = DoctorUtil.getChatUserId(this);
		chatRecord = (ChatRecord) intent.getParcelableExtra("chatRecord");
		// This check must come before initActionBar, which reads chatRecord.receiverName. On this
		// early exit helper stays null, which is why onDestroy tests it.
		if (chatRecord == null || chatRecord.receiver == null
				|| chatRecord.sender == null) {
			Toast.makeText(this, "医生信息错误！", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		initActionBar();
		setContentView(R.layout.activity_romate_chat_text);
		contentListView = (ListView) findViewById(R.id.content);
		adapter = new TextMessageAdapter(this, mList);
		contentListView.setAdapter(adapter);
		inputTextView = (EditText) findViewById(R.id.input_text);

		View imgBtn = findViewById(R.id.send_image);
		imgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectPicFromLocal();
			}
		});

		// 发送消息
		butSend = (Button) findViewById(R.id.send_msg);
		butSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The text goes to the helper exactly as typed, with no emptiness check, and the
				// box is cleared right after.
				String content = inputTextView.getText().toString();
				helper.sendTextMessage(content);
				inputTextView.setText("");
			}
		});
		// A finished consultation (extra isOver) is read-only: no text or picture can be sent.
		if (intent.getBooleanExtra("isOver", false)) {
			inputTextView.setVisibility(View.GONE);
			imgBtn.setVisibility(View.GONE);
			butSend.setVisibility(View.GONE);
		}

		// The click listeners above use helper only when clicked, so creating it after them works.
		helper = new CdxtMessageHelper(this, chatRecord);
		helper.start(new CdxtMessageCallback() {
			@Override
			public void onNormalMessage(final NormalMessage msg) {
				// UI更新
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.addData(msg);
						adapter.notifyDataSetChanged();
					}
				});

			}

			@Override
			public void onHistoryMessage() {
			}

			@Override
			public void onConnect(boolean connect) {
			}
		});
		helper.addReceiver();
		// 获取历史消息
		helper.queryHistoryMessage();

	}

	private void initActionBar() {
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);
		View mCustomActionBar = getLayoutInflater().inflate(
				R.layout.layout_title_back_bar, null);
		mActionBar.setCustomView(mCustomActionBar, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
		// Assumes the custom view's parent is a Toolbar. Zeroing its insets lets the custom bar
		// span the full width.
		Toolbar parent = (Toolbar) mCustomActionBar.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		TextView mTitleText = (TextView) mCustomActionBar
				.findViewById(R.id.title_text);
		// A null receiverName shows an empty name instead of the text null.
		mTitleText.setText("与  "
				+ (chatRecord.receiverName == null ? "" : chatRecord.receiverName)
				+ " 聊天");
	}

	public void onCancelEvent(View view) {
		finish();
		this.overridePendingTransition(0, 0);
	}
	


	/**
	 * 选取图片
	 * 
	 * @param uri
	 */
	@Override
	protected void onSelectImageLocal(Uri uri) {
		// Turns a content Uri into a file path through the DATA column. A null path, or the
		// literal string "null", sends nothing. When the query gives no cursor, the Uri's own path
		// is used, and a missing file shows a centred toast.
		String[] filePath = { MediaStore.Images.Media.DATA };
		String imagePath = null;
		Cursor c = getContentResolver().query(uri, filePath, null, null, null);
		if (c != null) {
			int columnIndex = c.getColumnIndex(filePath[0]);
			if (c.moveToFirst() && columnIndex >= 0) {
				imagePath = c.getString(columnIndex);
			}
			c.close();

			if (imagePath != null && !imagePath.equals("null")) {
				helper.sendImage(new File(imagePath));
			}
		} else {
			File file = new File(uri.getPath());
			if (!file.exists()) {
				Toast toast = Toast.makeText(this,
						R.string.cant_find_pictures, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			helper.sendImage(file);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (helper != null) {
			helper.finish();
		}
	}

	/**
	 * Every getView call inflates a fresh row and ignores convertView, so left and right layouts
	 * never get mixed.
	 */
	class TextMessageAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<NormalMessage> data;
		private Context context;

		public TextMessageAdapter(Context context, List<NormalMessage> data) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			setData(data);
		}

		public void setData(List<NormalMessage> list) {
			this.data = list == null ? new ArrayList<NormalMessage>() : list;
		}

		/**
		 * The whole list is sorted again on every add. For example, a history message older than
		 * the ones shown lands above them instead of at the bottom.
		 */
		public void addData(NormalMessage model) {
			if (data == null) {
				data = new ArrayList<NormalMessage>();
			}
			this.data.add(model);
			Collections.sort(data, NormalMessage.COMPARATOR);
		}

		@Override
		public int getCount() {
			return this.data.size();
		}

		@Override
		public Object getItem(int position) {
			return this.data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NormalMessage chatMessage = this.data.get(position);
			View view = null;
			// TextUtils.equals tolerates a null senderId here, but the equals call below needs
			// senderId to be non-null.
			if (TextUtils.equals(chatMessage.senderId, IDENTY_ID)) {
				view = inflater.inflate(
						R.layout.activity_romate_chat_text_item_right, null);
			} else {
				view = inflater.inflate(
						R.layout.activity_romate_chat_text_item_left, null);
			}
			// Only messages from chatRecord.sender load doctorPhoto, falling back to doctor_photo
			// on load or error. Other rows keep the layout's own image.
			if (chatMessage.senderId.equals(chatRecord.sender)) {
				ImageView roleHeaderImg = (ImageView) view
						.findViewById(R.id.roleHeaderImg);
				Ion.with(context)
						.load(chatRecord.doctorPhoto)
						.setHeader("Content-Type",
								"application/x-www-form-urlencoded;charset=utf-8")
						.setTimeout(12000)
						.withBitmap().placeholder(R.drawable.doctor_photo)
						.error(R.drawable.doctor_photo).intoImageView(roleHeaderImg);
			}

			TextView userName = (TextView) view.findViewById(R.id.user_name);
			userName.setText("" + chatMessage.senderName);
			TextView messageContent = (TextView) view
					.findViewById(R.id.msg_text);
			ImageView image = (ImageView) view.findViewById(R.id.msg_image);

			// A non-empty file_url makes this an image message and hides the text. Otherwise the
			// text is shown and the image is cleared.
			if (!TextUtils.isEmpty(chatMessage.file_url)) {
				messageContent.setVisibility(View.GONE);
				messageContent.setText("");
				image.setVisibility(View.VISIBLE);
				Ion.with(context).load(chatMessage.file_url)
						.setHeader("Content-Type",
								"application/x-www-form-urlencoded;charset=utf-8")
						.setTimeout(12000)
						.withBitmap().intoImageView(image);
			} else {
				messageContent.setVisibility(View.VISIBLE);
				messageContent.setText("" + chatMessage.content);
				image.setVisibility(View.GONE);
				image.setImageBitmap(null);
			}
			return view;
		}
	}
	
	public static class Message {
		String userName;
		String message;
		long sendTime;
		private static Comparator<Message> COMPARATOR = new Comparator<Message>() {
			@Override
			public int compare(Message lhs, Message rhs) {
				// Returns only the sign of the sendTime difference. For example, 1000 against 2000
				// gives -1.
				return (lhs.sendTime - rhs.sendTime > 0 ? 1 : (lhs.sendTime - rhs.sendTime < 0 ? -1 : 0));
			}
		};
	}
}
