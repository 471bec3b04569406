/*
 * Shared keys and codes that let senders and receivers agree on intent actions, extra names,
 * provider names and message type values. Nothing here is computed.
 */
package com.ralvalor.pushsdk.npc.entry;

/**
 * 提一些常量
 */
public class Constants {
    public static final String PUSH_PROVIDER_HEAD = "content://";
    public static final String PUSHNOTIFY_PROVIDER_END = ".provider.NotifyProvider";
    public static final String PUSHWORK_PROVIDER_END = ".provider.PushFuncProvider";
    public static final String PUSHSERVICE_ACTION = "com.ralvalor.PushService";
    //xdja npc sdk service name
    public static final String NPCS_NAME = "MqttService";
    //xdja npc sdk pull history msg name
    public static final String NPCS_PULL_HISTORY_MSG = "PULL_HISTORY_MSG";
    //default service topic
    public static final String DEFAUL_TOPIC_PS = "@SYS/notice/";
    //not encrypt symbol
    public static final String NOT_ENCRYPT = "-1";
    /**
     * When used as an MQTT QoS level, 0 means at-most-once delivery.
     */
    public static final int TOPIC_QOS = 0;
    //MSG TYPE
    public static final int MSG_TYPE_DIRECT_CACHE = 0x1;
    /**
     * Type codes run from 1 to 6 with no repeats, and NotifyBean's default type of -1 lies outside
     * them.
     */
    public static final int MSG_TYPE_INDIRECT = 0x2;
    public static final int MSG_TYPE_CHANGE_MOS = 0x3;

    public static final int MSG_TYPE_DIRECT = 0x4;
    public static final int MSG_TYPE_GROUP = 0x5;
    public static final int MSG_TYPE_BROADCAST = 0x6;

    /**
     * Shares the value "-1" with NOT_ENCRYPT and IObtainMosquittoCb.NO_CLIENTID, so a bare "-1"
     * cannot tell which meaning is intended.
     */
    public static final String ERROR_VALUE_CLIENTID ="-1";

    public static final String PUSH_UNREGISTER ="UNREGISTER_PUSH";

    public static final int PUSH_STATE_OK = 0;
    public static final int PUSH_STATE_NOT = -1;
    /**
     * call back
     */
    public static final String PUSHNOTIFY_PROVIDER_METHOD = "GetPushNotifyBinder";
    public static final String PUSHNOTIFY_PROVIDER_KEY = "pushNotifyBinder";

    public static final String PUSHWORK_PROVIDER_METHOD = "GetPushWorkBinder";
    public static final String PUSHWORK_PROVIDER_KEY = "pushWorkBinder";

    public static final String DEFAUL_GROUP_PS = "/broadcast";
    public static final String NOTIFY_ACTION = "com.ralvalor.apushsdk";
    public static final String PUSH_STATE_ACTION = "com.ralvalor.npcs.PUSHSTATE";

    /**
     * Extra keys set by BroadcastManager.sendPushMsgIntent. The msgid extra carries a long and the
     * other two carry strings.
     */
    public static final String PUSH_NOTIFY_KEY = "c";
    public static final String PUSH_TOPIC_KEY = "topic";
    public static final String PUSH_NOTIFY_ID = "msgid";

    /**
     * Extra key for the code that sendPushCodeIntent broadcasts under PUSH_STATE_ACTION.
     */
    public static final String PUSH_CODE = "pushcode";

    /**
     * The extra under which an intent carries a package name.
     */
    public static final String PG_KEY = "pg";

}
