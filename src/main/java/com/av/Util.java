package com.av;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Helpers for the text message packet: a fixed 28-byte header is followed by the message body.
 */
public class Util {
	/** --------------------数据包结构的字节数定义开始-------------------- */
	// 包总长度
	private static final int PACKAGE     = 4;
	// 发出消息的成员的ID
	private static final int ORDER       = 4;
	// 对象个数
	private static final int OBJECT_COUNT= 2;
	// 文本长度
	private static final int TEXT_LENGTH = 2;
	// 字体大小
	private static final int FONT_SIZE   = 1;
	// 字体风格
	private static final int FONT_STYLE  = 1;
	// 字体颜色 rgb 各1字节
	private static final int FONT_COLOR  = 4;
	// 包头长度（含字体名称）
	private static final int HEADER_LENGTH = 28;
	// 字体名称
	private static final int FONT_NAME     = 10;
	// 字体名称
	private static final byte[] FONT_BYTES = "宋体".getBytes();
	
	/**
	 * //添加消息头
	 * 
	 * @param message
	 * @param datatype
	 * @return
	 */
	public static byte[] getSendMessageBytes(String message,int datatype) {
		// Encodes with the platform default charset, so the body length depends on that charset.
		byte[] textByte = message.getBytes();
		// Java zero-fills new arrays, so the following loop only restates that.
		byte[] buff = new byte[textByte.length + Util.HEADER_LENGTH];
		// 为数组填充0x00
		for (int i = 0; i < buff.length; i++) {
			buff[i] = 0;
		}
		// 包总字节数按小端写入offset=4位置
		byte[] byt = Util.intToByteArray(textByte.length + Util.HEADER_LENGTH);
		// The big-endian result is written in reverse, making it little-endian; for example, a
		// 5-byte body gives 33 = 0x21, stored as 21 00 00 00 at offsets 4..7.
		buff[Util.PACKAGE] = byt[3];
		buff[Util.PACKAGE + 1] = byt[2];
		buff[Util.PACKAGE + 2] = byt[1];
		buff[Util.PACKAGE + 3] = byt[0];
		// 复制
		System.arraycopy(textByte, 0, buff, Util.HEADER_LENGTH, textByte.length);
		return buff;
	}
	
	/**
	 * //int to byte[], big-endian 大端
	 * 
	 * @param aInt
	 * @return
	 */
	public static byte[] intToByteArray(int aInt) {
		// Most significant byte first; for example, 0x01020304 becomes {1,2,3,4}.
		byte[] buff = new byte[4];
		buff[0] = (byte) ((aInt >>> 24) & 0xff);
		buff[1] = (byte) ((aInt >>> 16) & 0xff);
		buff[2] = (byte) ((aInt >>> 8) & 0xff);
		buff[3] = (byte) (aInt & 0xff);
		return buff;
	}
	
	/**
	 * //short to byte[], big-endian
	 * 
	 * @param s
	 * @return
	 */
	public static byte[] shortToByteArray(short s) {
		byte[] b = new byte[2];
		// >>> applies to the int promoted from s; the mask keeps only bits 8..15, so sign
		// extension does not matter.
		b[0] = (byte) ((s >>> 8) & 0xff);
		b[1] = (byte) (s & 0xff);
		return b;
	}
	
	/**
	 * get message from the receive buff
	 * 
	 * @param message
	 * @param encodeType
	 * @return
	 */
	public static String getMessage(byte[] message,String encodeType) {
		// if message is null or shorter than the header, return null
		if (message == null || message.length < HEADER_LENGTH) {
			return null;
		}
		// The body is treated as every byte after the 28-byte header.
		int dataLength = message.length - HEADER_LENGTH;
		// if message is none, return empty string
		if (dataLength == 0) {
			return "";
		}
		// receive message
		byte[] data = new byte[dataLength];
		// 复制
		System.arraycopy(message, HEADER_LENGTH, data, 0, dataLength);
		// Throws if encodeType is not a supported charset name.
		return new String(data, Charset.forName(encodeType));
	}
	
	/**
	 * Formats bytes as signed decimals, like "[1, -2]", for logging; a null array throws.
	 */
	public static String getByteArrayString(byte[] b){
		ArrayList<Byte> list = new ArrayList<Byte>();
		 for (int i = 0; i < b.length; i++){
			 list.add(b[i]);
		 }
		 return list.toString();
	 }

}
