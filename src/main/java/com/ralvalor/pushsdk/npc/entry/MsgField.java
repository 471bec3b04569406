/*
 * Holds the string keys that name a message's id, type, body and timeout.
 */
package com.ralvalor.pushsdk.npc.entry;

public class MsgField {

    public static final String MSG_ID = "MSG_ID";
    public static final String MSG_TYPE = "MSG_TYPE";
    public static final String MSG = "MSG";
    public static final String MSG_TIMEOUT = "MSG_TIMEOUT";

}
