/*
 * Drives a test screen for a messaging client. Button clicks call into a DorneDor_Wrapper, and the
 * wrapper's results come back through SendHandlerMessage, which queues them on a Handler bound to
 * the looper of the thread that ran onCreate; MessageHandler then switches on msg.what and calls
 * the matching On... method there. Connecting starts an offline-data sync, and only the
 * sync-complete callback unlocks the messaging and file controls. Sending a file is a chain:
 * onActivityResult asks for a file ID, OnNewFileID sends the first block, each success callback
 * sends the next, and a final notify carries the block count and name. Receiving mirrors it: a
 * file notify opens a target file and accepts the transfer, and OnFileData appends blocks until
 * the announced count has arrived.
 */
package com.dornedor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.valdavel.doctor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class TestForMessageServerActivity extends Activity implements DorneDor_Callback,View.OnClickListener{
	
	static final String TAG = "TestForMessage";
	private String m_ServerAddress = "203.0.113.10";
	private int m_ServerPort = 10086;
	
	/**
	 * Single client for the whole screen; onCreate registers this activity as its callback target
	 * before any Connect can be clicked.
	 */
	private DorneDor_Wrapper m_client = new DorneDor_Wrapper();
	private boolean m_connected = false;
	
	private EditText m_inputTextEdit;
	private EditText m_outputTextEdit;
	private Button m_connectServerBtn;	
	private Button m_disconnectServerBtn;
	private Button m_sendMessageBtn;	
	private Button m_queryHistoryBtn;
	private EditText m_inputUserIDEdit;	
	
	private String m_recvFileName;
	private String m_sendFileName;
	private String m_sendFilePath;
	private FileInputStream m_fileInput = null;
	private int m_sdFileID = 0;
	/**
	 * Number given to the next outgoing block; reset to 0 for each file, and after the last block
	 * it equals the block total sent in the final notify.
	 */
	private int m_sendSubNo = 0;
	private File m_sendFile = null;
	
	/**
	 * Size of each SendFileData block and the divisor for the block count in onActivityResult; the
	 * buffer below is reused for every block.
	 */
	private final int m_sendBufLen = 1024*1024;
	private byte[] m_sendDataBuffer = new byte[m_sendBufLen];	
	private Button m_sendFileBtn;
	private ImageView m_displayImage;
	private File m_recvFile = null;
	private FileOutputStream m_fileOutput = null;
	
	private Handler m_messageHandler;
	private int m_rvFileID = 0;
	/**
	 * Block count announced by the sender; OnFileData closes the file once m_recvSubNos reaches
	 * it.
	 */
	private int m_recvDataCnt = 0;
	private int m_recvSubNos;
	private int m_recvDataBufLen = 0;
	private int m_recved = 0;
	private byte[] m_recvDataBuffer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_for_messageserver);
		
		m_inputUserIDEdit = (EditText) findViewById(R.id.UserIDEdit);
		m_connectServerBtn = (Button) findViewById(R.id.Connect);
		m_disconnectServerBtn = (Button)findViewById(R.id.Disconnect);
		
		m_inputTextEdit = (EditText) findViewById(R.id.InputTextEdit);
		m_outputTextEdit = (EditText) findViewById(R.id.OutputTextEdit);
		m_sendMessageBtn = (Button)findViewById(R.id.SendMessageButton);
		m_queryHistoryBtn = (Button)findViewById(R.id.TestQueryHistoryMessage);
		m_sendFileBtn = (Button)findViewById(R.id.SendFileButton);
		m_displayImage = (ImageView)findViewById(R.id.DisplayImage);
		
		m_inputUserIDEdit.setText("");
		m_connectServerBtn.setEnabled(true);
		m_disconnectServerBtn.setEnabled(false);
		
		m_inputTextEdit.setEnabled(false);
		m_inputUserIDEdit.setEnabled(true);
		m_sendMessageBtn.setEnabled(false);
		m_queryHistoryBtn.setEnabled(false);
		m_sendFileBtn.setEnabled(false);
		
		m_connectServerBtn.setOnClickListener(this);
		m_disconnectServerBtn.setOnClickListener(this);
		m_sendMessageBtn.setOnClickListener(this);
		m_sendFileBtn.setOnClickListener(this);
		
		m_outputTextEdit.setKeyListener(null);
		
		m_client.SetDorneDor_Callback(this);
		
		// The handler runs its messages on the looper of the thread executing onCreate, which is
		// where the view updates in the callbacks are made.
		Looper myLooper = Looper.myLooper();
		m_messageHandler = new MessageHandler(myLooper);
	}

	class MessageHandler extends Handler {

		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Dispatches SDK callbacks onto the UI thread by callback code
			switch (msg.what) {
			// Each case casts msg.obj to the holder type the wrapper uses for that code; a
			// different object under the same code would throw ClassCastException here.
			case 2: {
				DorneDor_Wrapper.ORMSTRData obj = (DorneDor_Wrapper.ORMSTRData)msg.obj;
				OnRecvMessage(obj.m_recvBuffer, obj.m_bufLen, obj.m_sourceStr, obj.m_sendTime, obj.m_msgTag);
				break;
			}
			case 4:
				OnSynchronizeComplete();
				break;
			case 10: {
				DorneDor_Wrapper.ORHMSTRData obj = (DorneDor_Wrapper.ORHMSTRData)msg.obj;
				OnRecvHistoryMessage(obj.m_recvBuffer, obj.m_bufLen, obj.m_sourceStr, obj.m_sendTime, obj.m_msgTag, obj.m_totalCnt, obj.m_seriNo);
				break;
			}
			case 9: {
				int fileID = (Integer)msg.obj;
				OnNewFileID(fileID);
				break;
			}
			case 8:
				OnFileMessageSendFailed();
				break;
			case 7:
				OnFileMessageSendSuccessfully();
				break;
			case 3: {
				DorneDor_Wrapper.ORFNSTRData obj = (DorneDor_Wrapper.ORFNSTRData)msg.obj;
				OnRecvFileNotify(obj.m_recvBuffer, obj.m_bufLen, obj.m_sourceStr, obj.m_fileID, obj.m_filesize, obj.m_blockcnt, obj.m_sendTime);
				break;
			}
			case 6: {
				DorneDor_Wrapper.OFDSTRData obj = (DorneDor_Wrapper.OFDSTRData)msg.obj;
				OnFileData(obj.m_recvBuffer, obj.m_bufLen, obj.m_sourceStr, obj.m_subNo, obj.m_fileID, obj.m_sendTime);
				break;
			}
			case 0:
				OnConnectSuccess();
				break;
			case 1: {
				int exitCode = (Integer)msg.obj;
				OnConnectFail();
				break;
			}
			case 5: {
				DorneDor_Wrapper.OCNSTRData obj = (DorneDor_Wrapper.OCNSTRData)msg.obj;
				OnCommonNotify(obj.m_recvBuffer, obj.m_bufLen, obj.m_sourceString, obj.m_sendTime);
				break;
			}
			}
		}
	}
	
	/**
	 * sendMessage only enqueues, so the matching On... method runs later, on the handler's looper
	 * thread, not inside this call.
	 */
	@Override
	public void SendHandlerMessage(Message msg) {
		m_messageHandler.sendMessage(msg);
	}

	/**
	 * The connection is only half set up here: the send and input controls stay disabled until
	 * OnSynchronizeComplete.
	 */
	@Override
	public void OnConnectSuccess() {
		Log.e(TAG, "OnConnectSuccess");
		
		m_connected = true;
		m_connectServerBtn.setText("\u036c同步离线数据");
		
		// 连接成功后自动做离线数据同步
		m_client.SynchronizeMessage();
	}

	/**
	 * Restores the controls to the same state onCreate leaves them in, so Connect can be clicked
	 * again.
	 */
	@Override
	public void OnConnectFail() {
		Log.e(TAG, "OnConnectFail");
		
		m_connected = false;
		m_connectServerBtn.setText("连接服务器");
		m_connectServerBtn.setEnabled(true);
		m_disconnectServerBtn.setEnabled(false);
		
		m_sendMessageBtn.setEnabled(false);
		m_queryHistoryBtn.setEnabled(false);
		m_inputTextEdit.setEnabled(false);
		m_inputUserIDEdit.setEnabled(true);
		
		m_sendFileBtn.setEnabled(false);
	}

	@Override
	public void OnRecvMessage(byte[] recvBuffer, int bufLen,
			String sourceString, long sendTime, int msgTag) {
		Log.e(TAG, "OnRecvMessage");
		long time = sendTime;
		//定义日期格式 
		SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// sendTime 是秒数，转换为毫秒
		Date date= new Date(time*1000);
		// For example, sendTime 60 becomes Date(60000), one minute after the epoch, formatted in
		// the device's default time zone.
		String timeStr = sdformat.format(date);
		
		// Appended text is the source and time on one line, then the body decoded with the
		// platform default charset, then a line break.
		String text = new String();
		text += sourceString + " " + timeStr;
		text += System.getProperty("line.separator"); // 换行
		text += new String(recvBuffer);
		text += System.getProperty("line.separator"); // 换行
		m_outputTextEdit.append(text);
	}

	@Override
	public void OnRecvHistoryMessage(byte[] recvBuffer, int bufLen,
			String sourceStr, long sendTime, int msgTag, int totalCnt,
			int seriNo) {
		Log.e(TAG, "OnRecvHistoryMessage");
	}

	/**
	 * Reads only the first four bytes; a shorter array throws BufferUnderflowException. With
	 * LITTLE_ENDIAN, {5,0,0,0} gives 5.
	 */
	public static int bytes2Int(byte[] bs, ByteOrder bo)
	{
		ByteBuffer bb = ByteBuffer.wrap(bs);
		bb.order(bo);
		
		return bb.getInt();
	}

	/**
	 * Little-endian: 0x01020304 becomes {0x04,0x03,0x02,0x01}, the layout bytes2Int reads back
	 * with LITTLE_ENDIAN.
	 */
	public static byte[] Int2bytes(int arg) {
		byte[] result = new byte[4];

		result[0] = (byte) (arg & 0xFF);
		result[1] = (byte) ((arg >> 8) & 0xFF);
		result[2] = (byte) ((arg >> 16) & 0xFF);
		result[3] = (byte) (arg >>> 24);

		return result;
	}
	
	/**
	 * The notify payload starts with a 4-byte little-endian name length followed by the name, so
	 * {3,0,0,0,'a','.','b'} yields "a.b".
	 */
	@Override
	public void OnRecvFileNotify(byte[] recvBuffer, int bufLen,
			String sourceStr, int fileID, int filesize, int blockcnt,
			long sendTime) {
		Log.e(TAG, "OnRecvFileNotify");		
		
		// 解析文件，创建一个空文件，准备接收文件数据		
		m_rvFileID = fileID;
		
		byte[] seq = new byte[4];
		System.arraycopy(recvBuffer, 0, seq, 0, 4);
		int iFileNameLen = bytes2Int(seq, ByteOrder.LITTLE_ENDIAN);
		
		String fileNameStr = new String(recvBuffer, 4, iFileNameLen);
		m_recvFileName = fileNameStr;
		
		// 创建一个空文件，用于接收具体数据
		try {			
			String path = Environment.getExternalStorageDirectory().getPath() + "/test_download/";
			File downloadDir = new File(path);
			downloadDir.mkdirs();
			File target = new File(downloadDir, m_recvFileName);
			String dirPath = downloadDir.getCanonicalPath();
			// A name such as "../x" resolves outside test_download and fails this prefix test; the
			// exception is caught and the method returns before AcceptRecvFile, so that transfer
			// is never accepted. Appending the separator stops a sibling like test_download2 from
			// matching.
			if (!target.getCanonicalPath().startsWith(dirPath + File.separator)) {
				throw new IOException("Invalid file name: " + m_recvFileName);
			}
			m_recvFile = target;
			m_recvFile.createNewFile();
			m_fileOutput = new FileOutputStream(m_recvFile);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// 告诉服务器可以开始传送文件
		m_recvSubNos = 0;
		// Counters are reset before AcceptRecvFile so blocks that follow the acceptance are
		// counted from zero.
		m_recvDataCnt = blockcnt;
		m_client.AcceptRecvFile(m_rvFileID);
	}

	@Override
	public void OnSynchronizeComplete() {
		Log.e(TAG, "OnSynchronizeComplete");
		m_connectServerBtn.setText("已连接");
		m_disconnectServerBtn.setText("断开连接");
		m_connectServerBtn.setEnabled(false);
		m_disconnectServerBtn.setEnabled(true);
		
		m_sendMessageBtn.setEnabled(true);
		m_queryHistoryBtn.setEnabled(true);
		m_inputTextEdit.setEnabled(true);
		m_inputUserIDEdit.setEnabled(false);
		
		m_sendFileBtn.setEnabled(true);
		
		// Destinations are registered only after sync completes, once per successful connection.
		String[] dests = new String[] { "aaaa", "bbbb", "cccc", "dddd",
				"eeee", "ffff", "gggg", "hhhh", "iiii", "jjjj", "kkkk",
				"llll", "mmmm", "nnnn" };
		m_client.AddDestinations(dests, dests.length);
	}

	@Override
	public void OnCommonNotify(byte[] recvBuffer, int bufLen,
			String sourceString, long sendTime) {
		Log.e(TAG, "OnCommonNotify");
	}

	@Override
	public void OnFileData(byte[] recvBuffer, int bufLen, String sourceStr,
			int subNo, int fileID, long sendTime) {
		// Blocks for another file ID, or arriving after the stream was closed or never opened, are
		// dropped.
		if (fileID != m_rvFileID || m_fileOutput == null)
			return;
		
		// 每接收到一块文件内容，就判断一下是否接收完毕
		try {
			// Blocks are appended in arrival order; subNo is not used to position the data. With
			// blockcnt 3, the third written block shows the image and closes the file.
			m_fileOutput.write(recvBuffer, 0, bufLen);
			m_fileOutput.flush();
			m_recvSubNos++;
			if (m_recvSubNos >= m_recvDataCnt) {
				System.out.println(m_recvFile.getAbsolutePath());
				m_displayImage.setImageURI(Uri.fromFile(m_recvFile));
				m_recvFile = null;
				m_fileOutput.close();
				m_fileOutput = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// After a write failure the stream is nulled, so the remaining blocks of this file
			// fail the guard above and are discarded.
			if (m_fileOutput != null) {
				try {
					m_fileOutput.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				m_fileOutput = null;
			}
		}		
		
	}

	@Override
	public void OnFileMessageSendSuccessfully() {
		Log.e(TAG, "OnFileMessageSendSuccessfully");

		try {
			// Each success callback pulls the next block. For a 2621440-byte file, blocks 0, 1 and
			// 2 go out, then read returns -1 and the notify is sent with Seq 3.
			int read = m_fileInput.read(m_sendDataBuffer);

			if (read > 0) {
				m_client.SendFileData(m_sendDataBuffer, read, m_sdFileID, m_sendSubNo);
				m_sendSubNo++;
			} else {
				// 文件内容已经全部发完了，可以关闭文件，销毁相关对象了
				m_fileInput.close();
				
				m_sendFile = null;
	
				m_fileInput = null;
				
				int Seq = m_sendSubNo;
				byte[] fileNameBytes = m_sendFileName.getBytes();
				int iFileNameLen = fileNameBytes.length;
				// For the name "a.jpg" this gives 14 bytes: Seq at 0–3, name length 5 at 4–7, the
				// name at 8–12, and a zero at 13.
				int length = 4 + 4 + iFileNameLen + 1;
				byte[] cmdBuffer = new byte[length];
				cmdBuffer[length - 1] = 0;
				System.arraycopy(Int2bytes(Seq), 0, cmdBuffer, 0, 4);
				System.arraycopy(Int2bytes(iFileNameLen), 0,
						cmdBuffer, 4, 4);
				System.arraycopy(fileNameBytes, 0, cmdBuffer, 4 + 4,
						iFileNameLen);
				
				m_client.SendFileNotify(cmdBuffer, length, m_sdFileID);
			}
		} catch (IOException e) {
			e.printStackTrace();
			closeSendFile();
		}
	}

	@Override
	public void OnFileMessageSendFailed() {
		Log.e(TAG, "OnFileMessageSendFailed");
		closeSendFile();
	}

	/**
	 * The null check makes repeated calls harmless; every path that ends a send, successful or
	 * not, leaves m_fileInput null.
	 */
	private void closeSendFile() {
		if (m_fileInput != null) {
			try {
				m_fileInput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_fileInput = null;
		}
		m_sendFile = null;
	}

	@Override
	public void OnNewFileID(int fileID) {
		Log.e(TAG, "OnNewFileID");
		m_sdFileID = fileID;
		
		// m_sendFilePath must already be set by onActivityResult, which is what requests this file
		// ID.
		m_sendFile = new File(m_sendFilePath);	
			
		try {
			// 找到待传文件
			m_fileInput = new FileInputStream(m_sendFile);
			
			// 读取其中的一部分，并发给服务器
			m_sendSubNo = 0;
			int read = m_fileInput.read(m_sendDataBuffer);
			if (read > 0) {
				m_client.SendFileData(m_sendDataBuffer, read, m_sdFileID, m_sendSubNo);
				m_sendSubNo++;
			} else {
				// For an empty file the first read returns -1, so this goes straight to the
				// success path, whose read also returns -1 and sends the notify with Seq 0.
				OnFileMessageSendSuccessfully();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			closeSendFile();
		}		
	}
	
	@Override
	public void onClick(View view) {
		
		int clickId = view.getId();
		switch(clickId){
			case R.id.Connect:
				String clientID = m_inputUserIDEdit.getText().toString();
				m_client.Connect(m_ServerAddress, m_ServerPort, clientID, (byte)1);
				// Connect is disabled before any result arrives so a second click cannot start
				// another connection; OnConnectFail re-enables it.
				m_connectServerBtn.setEnabled(false);
				m_connectServerBtn.setText("连接ing……");
				m_disconnectServerBtn.setEnabled(true);
				m_disconnectServerBtn.setText("断开连接");
				break;
			case R.id.Disconnect:
				m_client.Disconnect();
				m_connectServerBtn.setEnabled(true);
				m_connectServerBtn.setText("连接服务器");
				m_disconnectServerBtn.setText("未连接");
				m_disconnectServerBtn.setEnabled(false);
				
				m_inputTextEdit.setEnabled(false);
				m_inputUserIDEdit.setEnabled(true);
				m_sendMessageBtn.setEnabled(false);
				break;
			case R.id.SendMessageButton:
				String inputText = m_inputTextEdit.getText().toString();
				// getBytes uses the platform default charset, and the byte count rather than the
				// character count is passed as the length.
				byte[] data = inputText.getBytes();				
				m_client.SendUserMessage(data, data.length, 1);
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 is handled; "fileName" must hold the full path to read, and
		// "shortFileName" is the name placed in the final notify.
		if (resultCode == 1) {
			m_sendFilePath = data.getStringExtra("fileName");
			m_sendFileName = data.getStringExtra("shortFileName");
			
			// 根据文件大小计算数据块的个数
			m_sendFile = new File(m_sendFilePath);
			int length = (int) m_sendFile.length();
			int remainder = length % m_sendBufLen;
			int m_sendDataCnt = length / m_sendBufLen;
			// The block count rounds up: 2621440 bytes gives 2 full blocks plus a remainder of
			// 524288, so 3; exactly 2097152 gives 2; an empty file gives 0.
			m_sendDataCnt += (remainder == 0) ? 0 : 1;
			
			// 告诉服务器，有新的文件要发
			m_client.NewFileID(length, m_sendDataCnt);
		}
	}
}
