/*
 * Stores the push SDK's local data in private SharedPreferences files, each file name constant
 * (INIT_DEVID, PUSH_STATE, PUSH_BIND_STATE, INIT_CID, TOPIC_HIS) holding one small group of
 * entries. Save methods build a map and pass it to commitSharedPre or commitSharedPreSet. Getters
 * go through getSharedPre, where the type of the default value picks the typed read. The key saved
 * by savePushClientId is shared state: appId, userId and topics pass through EncryptUtil.encrypt
 * with it on both save and read. While no key is stored, getKey yields "-1" and getAppid,
 * getUserid and getPushTopics return defaults.
 */
package com.ralvalor.pushsdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 类描述：编写本地数据操作类
 */
public class SharedPreUtils {

    /**
     * SharedPreferences默认key值说明
     */
    public static final String CLIENT_ID = "clientid";          // 推送认证ClientId - String
    /**
     * Used as a preferences file name, not an entry name; commitSharedPre replaces the whole file
     * on each save, so appId, userId and key are always written together.
     */
    public static final String INIT_DEVID = "INIT_DEVID";       // 保存appId、userId及密钥key
    public static final String NPSWEB_PARAM = "NPSWEB_PARAM";
    public static final String PUSH_STATE = "PUSH_STATE";       // 保存推送连接状态 - int
    /**
     * Entry name used inside both the PUSH_STATE and PUSH_BIND_STATE files; the separate files
     * keep the two values apart.
     */
    public static final String STATE = "state";
    /**
     * File name for topics; the topic set itself is stored inside it under the app's package name
     * as the entry key.
     */
    public static final String TOPIC_HIS = "TOPIC_HIS_2.0";     // 保存推送订阅Topic列表 - Set
    public static final String INIT_CID = "INIT_CID";           // 保存推送连接ConnId - String
    public static final String CONNID = "connid";               // 保存推送连接ConnId标签
    public static final String PUSH_BIND_STATE = "PUSH_BIND_STATE"; // 保存推送绑定状态 - int
    /**
     * SharedPreferences返回默认值说明
     */
    public static final String DEFAULT_CLIENT_ID = "0";
    /**
     * Returned by getKey when no key is stored; getAppid, getUserid and getPushTopics compare
     * against it, ignoring case, to detect that state.
     */
    public static final String DEFAULT_KEY = "-1";
    public static final String DEFAULT_STRING_OTHER = "0";
    public static final String DEFAULT_VALUE_STRING = "0";
    public static final int DEFAULT_VALUE_INTEGER = 0;
    public static final String WEB_API_IP = "webApiIp";         // WebApi服务器IP
    public static final String WEB_API_PORT = "webApiPort";     // WebApi服务器端口
    public static final String WEB_API_TYPE = "webApiType";     // WebApi httpType

    public static final int DEFAULT_VALUE_BIND = 0;

    public static final String INIT_APPID = "appId";
    public static final String INIT_USERID = "userId";
    public static final String INIT_KEY = "key";
    /**
     * Commit保存SharedPreferences
     *
     * @param mContext    应用上下文
     * @param keyName     本地SharedPreferences中本地数据key值
     * @param sharedPreMap 需要保存key-value代表的数据
     */
    private static void commitSharedPre(Context mContext,String keyName, Map<String,Object> sharedPreMap){
        // keyName names the preferences file, not an entry in it.
        SharedPreferences sp = mContext.getSharedPreferences(keyName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        for (String key : sharedPreMap.keySet()) {
            // Only Integer and String values are written; a null value or one of any other type is
            // skipped.
            if(sharedPreMap.get(key) instanceof Integer){
                edit.putInt(key, (int) sharedPreMap.get(key));
            }else if(sharedPreMap.get(key) instanceof String) {
                edit.putString(key, (String) sharedPreMap.get(key));
            }
        }
        // Android performs clear() before the puts when applying, whatever the call order, so the
        // file ends up holding exactly the entries of sharedPreMap and anything saved in it
        // earlier is dropped.
        edit.clear();
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // following getSharedPre already sees the new values.
        edit.apply();
    }

    /**
     * 保存Set的本地SharedPreferences
     *
     * @param mContext
     * @param keyName
     * @param set
     */
    @SuppressLint("NewApi")
    private static void commitSharedPreSet(Context mContext, String keyName, Map<String,Set<String>> set) {
        SharedPreferences sp = mContext.getSharedPreferences(keyName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        for (String key : set.keySet()) {
            // No clear() here, so entries under other keys in the file stay; each given key's set
            // replaces its previous set.
            edit.putStringSet(key, set.get(key));
        }
        edit.apply();
    }

    /**
     * 获取本地SharedPreferences
     *
     * @param mContext
     * @param keyName
     * @param key
     * @param value
     */
    @SuppressLint("NewApi")
    private static Object getSharedPre(Context mContext,String keyName, String key, Object value) {
        SharedPreferences sp = mContext.getSharedPreferences(keyName, Context.MODE_PRIVATE);
        Object b = null;
        // A default of any type other than Integer, String or Set leaves b null; callers cast the
        // returned Object back to the default's type.
        if (value instanceof Integer) {
            b = sp.getInt(key, (int) value);
        } else if (value instanceof String) {
            b = sp.getString(key, (String) value);
        }else if (value instanceof Set) {
            b = sp.getStringSet(key, (Set<String>) value);
        }
        return b;
    }
    
    /**
     * 清空本地SharedPreferences数据
     * @param mContext 应用上下文
     * @param keyName 需要清空的SharedPreferences中值
     */
    public static void clearSharedPre(Context mContext,String keyName){
        SharedPreferences sp = mContext.getSharedPreferences(keyName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Empties every entry of the file named keyName, so later getters on it return their
        // defaults, e.g. getPushState gives 0 after clearing PUSH_STATE.
        edit.clear();
        edit.apply();
    }

    /**
     * 保存推送设备唯一标识
     *
     * @param mContext
     * @param appId    应用ID
     * @param userId   用户名
     * @param key      需要使用的密钥key
     */
    public static void savePushClientId(Context mContext, String appId, String userId, String key) {
        // Both values are encrypted with the caller's key, and the key itself is stored beside
        // them as given so getKey can return it for later reads.
        appId = EncryptUtil.encrypt(appId, key);
        userId = EncryptUtil.encrypt(userId, key);
        Map<String, Object> mapInit = new HashMap<>();
        mapInit.put(INIT_APPID, appId);
        mapInit.put(INIT_USERID, userId);
        mapInit.put(INIT_KEY, key);
        commitSharedPre(mContext,INIT_DEVID,mapInit);
    }

    /**
     * 保存推送连接状态
     *
     * @param mContext
     * @param state    连接状态值
     */
    public static void savePushState(Context mContext, int state) {
        Map<String, Object> map = new HashMap<>();
        // Example: savePushState(ctx, 2) writes state=2 into the PUSH_STATE file and getPushState
        // then returns 2; before any save it returns 0.
        map.put(STATE, state);
        commitSharedPre(mContext,PUSH_STATE,map);
    }

    /**
     * 保存推送连接ID
     *
     * @param mContext
     * @param connId   连接ID
     */
    public static void savePushConnid(Context mContext, String connId) {
        Map<String, Object> map = new HashMap<>();
        map.put(CONNID, connId);
        // INIT_CID is the file and CONNID the entry; each call replaces the file, so only the
        // latest connId is kept.
        commitSharedPre(mContext,INIT_CID,map);
    }

    /**
     * 保存订阅Topic，与本地已保存的Topic合并去重后提交
     * 加密存储Topic解决Topic这种敏感信息
     *
     * @param mContext
     * @param topics   订阅的Topic列表
     */
    public static void saveTopics(Context mContext, List<String> topics) {
        // With no saved key this is "-1", and getPushTopics below then returns an empty list, so
        // only the new topics get stored.
        String key = getKey(mContext);
        // The copy keeps the caller's list unchanged while its items are replaced in place by
        // their encrypted forms.
        List<String> temptopics = new ArrayList<>(topics);
        Set<String> set = new HashSet<>();
        // 装载历史Topic需要进行加密
        List<String> list = getPushTopics(mContext);
        String encrypt = "";
        // getPushTopics returns topics already passed back through EncryptUtil, so each is
        // encrypted again before merging with the new ones.
        for(int i = 0 ; i < list.size() ; i ++){
            encrypt = list.get(i);
            encrypt = EncryptUtil.encrypt(encrypt, key);
            list.set(i, encrypt);
        }
        set.addAll(list);
        for (int i = 0 ; i < temptopics.size() ; i ++){
            encrypt = temptopics.get(i);
            encrypt = EncryptUtil.encrypt(encrypt, key);
            temptopics.set(i, encrypt);
        }
        // The HashSet drops equal encrypted strings, so a topic given twice, or already stored, is
        // kept once when encryption gives the same string for the same input and key.
        set.addAll(temptopics);
        Map<String,Set<String>> map = new HashMap<>();
        // commitSharedPreSet replaces the whole set under the package name entry with this merged
        // set.
        map.put(mContext.getPackageName(),set);
        commitSharedPreSet(mContext ,TOPIC_HIS,map);
    }

    /**
     * 删除本地订阅
     *
     * @param mContext
     * @param topics
     */
    public static void deleteTopics(Context mContext, List<String> topics) {
        // Removal compares against the read-back topic strings, so callers pass topics in the form
        // getPushTopics returns; topics not in the list are ignored.
        List<String> list = getPushTopics(mContext);
        for (String topic : topics) {
            list.remove(topic);
        }
        // 剩余Topic同样加密存储
        String key = getKey(mContext);
        for (int i = 0 ; i < list.size() ; i ++){
            list.set(i, EncryptUtil.encrypt(list.get(i), key));
        }
        Set<String> set = new HashSet<>();
        set.addAll(list);
        Map<String,Set<String>> map = new HashMap<>();
        map.put(mContext.getPackageName(),set);
        // The remaining set overwrites the stored one; if every topic was removed, an empty set is
        // stored.
        commitSharedPreSet(mContext,TOPIC_HIS,map);
    }

    /**
     * 获取推送连接ClientId，即初始化时保存的appId
     *
     * @param mContext
     * @return
     */
    public static String getPushClientId(Context mContext) {
        return getAppid(mContext);
    }

    /**
     * 获取推送连接状态
     *
     * @param mContext
     * @return
     */
    public static int getPushState(Context mContext) {
        // The Object from getSharedPre is unboxed by the (int) cast; DEFAULT_VALUE_INTEGER (0)
        // comes back when no state was saved.
        return (int) getSharedPre(mContext, PUSH_STATE, STATE, DEFAULT_VALUE_INTEGER);
    }

    /**
     * 获取本地订阅列表
     *
     * @param mContext
     * @return
     */
    public static List<String> getPushTopics(Context mContext) {
        Set<String> set = new HashSet<>();
        // The empty HashSet is passed as the default, so getStringSet returns it when nothing is
        // stored and set is not null here.
        set = (Set) getSharedPre(mContext,TOPIC_HIS,mContext.getPackageName(),set);

        List<String> list = new ArrayList<>();
        String key = getKey(mContext);
        // Without a saved key the stored set is ignored and an empty list is returned.
        if(DEFAULT_KEY.equalsIgnoreCase(key)){
            return list;
        }

        if (set.size() != DEFAULT_VALUE_INTEGER) {
            // Copying into a new list leaves the set returned by SharedPreferences untouched while
            // items are replaced below.
            list.addAll(set);
        }
        String decrypt = "";
        for (int i = 0 ; i < list.size() ; i ++){
            decrypt = list.get(i);
            // Each stored string goes through EncryptUtil.encrypt with the same key; saveTopics
            // and deleteTopics encrypt the results again when writing back.
            decrypt= EncryptUtil.encrypt(decrypt, key);
            list.set(i, decrypt);
        }
        return list;
    }

    /**
     * 获取应用appId，未保存密钥时返回默认值
     *
     * @param mContext
     * @return
     */
    public static String getAppid(Context mContext) {
        String key = getKey(mContext);
        if(DEFAULT_KEY.equalsIgnoreCase(key)){
            return DEFAULT_STRING_OTHER;
        }

        // When a key exists but no appId was stored, the default "0" is also passed through
        // encrypt.
        String appid_enc = (String) getSharedPre(mContext,INIT_DEVID,INIT_APPID,DEFAULT_VALUE_STRING);
        return EncryptUtil.encrypt(appid_enc,key);
    }

    /**
     * 获取应用用户名，未保存密钥时返回默认值
     *
     * @param mContext
     * @return
     */
    public static String getUserid(Context mContext) {
        // The stored value is read before the key check but only used when a key exists.
        String userId = (String) getSharedPre(mContext, INIT_DEVID, INIT_USERID, DEFAULT_VALUE_STRING);
        String key = getKey(mContext);
        if(DEFAULT_KEY.equalsIgnoreCase(key)){
            return DEFAULT_STRING_OTHER;
        }
        return EncryptUtil.encrypt(userId,key);
    }

    /**
     * 获取应用加密key
     * 未保存时返回默认key值-1
     * @param mContext
     * @return
     */
    public static String getKey(Context mContext) {
        // Returns the key as given to savePushClientId, or DEFAULT_KEY if it never ran.
        return (String) getSharedPre(mContext, INIT_DEVID, INIT_KEY, DEFAULT_KEY);
    }

    /**
     * 获取连接ConnId
     *
     * @param mContext
     * @return
     */
    public static String getConnid(Context mContext) {
        // Returns "0" until savePushConnid has stored an id.
        return (String) getSharedPre(mContext, INIT_CID, CONNID, DEFAULT_STRING_OTHER);
    }

    /**
     * 保存推送绑定状态
     *
     * @param mContext
     * @param state    绑定状态值
     */
    public static void savePushBindState(Context mContext, int state) {
        Map<String, Object> map = new HashMap<>();
        map.put(STATE, state);
        commitSharedPre(mContext,PUSH_BIND_STATE,map);
    }

    /**
     * 获取推送绑定状态
     *
     * @param mContext
     * @return
     */
    public static int getPushBindState(Context mContext) {
        // Returns DEFAULT_VALUE_BIND (0) until savePushBindState has run.
        int state = (int) getSharedPre(mContext, PUSH_BIND_STATE, STATE, DEFAULT_VALUE_BIND);
        return state;
    }
}
