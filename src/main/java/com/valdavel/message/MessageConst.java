/*
 * Shared keys and codes for the two local-broadcast directions. ACTION_CDXT_MESSAGE_COMMAND
 * carries numbered commands to the service, and ACTION_CDXT_MESSAGE carries typed events back.
 */
package com.valdavel.message;

public class MessageConst {
    public static final String ACTION_CDXT_MESSAGE="com.valdavel.message";
    public static final String ACTION_CDXT_MESSAGE_COMMAND="com.valdavel.message.command";
    public static final String COMMAND_TYPE = "command_type";
    public static final String COMMAND_DATA = "command_data";
    public static final int CONNECT=1;
    public static final int ADD_RECEIVER=2;
    public static final int SYNC_MESSAGE=3;
    public static final int QUERY_HISTORY_MESSAGE=4;
    public static final int SEND_MESSAGE=5;
    public static final int DISCONNECT=6;
    public static final int NEW_FILE_ID=7;
    public static final String IS_CONNECT="is_connect";
    public static final String MESSAGE_TYPE="message_type";
    public static final String MESSAGE_DATA="message_data";
    public static final String MESSAGE_COMMAND= "message_command";
    /**
     * Event types are multiples of 65536: 1<<16, 1<<17 = 131072 (2<<16) and 196608 (3<<16). This
     * keeps them apart from command codes 1 to 7.
     */
    public static final int CONNECT_RESULT = 65536;
    public static final int NORMAL_MESSAGE=1<<17;
    public static final int ON_NEW_FILE_ID=196608;

}
