/*
 * Reads string settings from a properties file in the app's assets and keeps one static Properties
 * object as a cache. getIpPortType passes the fixed file name to getValue. getValue answers from
 * the cache when the key has a non-empty value there; otherwise it loads the asset into the cache
 * and looks again.
 */
package com.ralvalor.pushsdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 功能：配置工具类
 *
 */
public class ConfigurationUtils {

    /**
     * ip配置文件
     */
    private static final String IP_CONFIG_FILE_NAME = "pn.ipport.properties";


    /**
     * 配置文件信息属性
     */
    private static Properties properties = null;

    /**
     * web api的ip
     */
    public static final String CONFIG_NPS_WEB_IP = "NPSWebApiServiceIp";
    
    /**
     * web api的port
     */
    public static final String CONFIG_NPS_WEB_PORT = "NPSWebApiServicePort";

    /**
     * 获取ip和端口
     *
     * @param configName 配置项名称
     * @return ip和端口
     */
    public static String getIpPortType(Context context, String configName) {
        return getValue(context, IP_CONFIG_FILE_NAME, configName);
    }

    /**
     * 根据key 在配置文件中查找value上
     *
     * @param sourceId       配置的key值
     * @param configFileName 配置文件名称
     * @return 如果查找到，返回value , 如果没有找到返回null
     */
    private static String getValue(Context context, String configFileName,
                                   String sourceId) {
        // A null context or an empty key returns null before any file access.
        if (context == null || TextUtils.isEmpty(sourceId)) {
            return null;
        }
        // One cache serves every file name, so keys loaded from one file can answer lookups made
        // for another.
        if (properties == null) {
            properties = new Properties();
        } else {
            if (properties.containsKey(sourceId)) {
                // A key cached with an empty value counts as a miss and makes the file be read
                // again.
                String value = properties.getProperty(sourceId, "");
                if (!TextUtils.isEmpty(value)) {
                    return value;
                }
            }
        }

        InputStream inputStream = null;
        try {

            inputStream = context.getResources().getAssets()
                    .open(configFileName);

            if (inputStream != null) {
                properties.load(inputStream);
                if (properties.containsKey(sourceId)) {
                    String value = properties.getProperty(sourceId, "");
                    // After a load, a key with an empty value comes back as the empty string,
                    // unlike the cache path.
                    return value;
                }
            }
        } catch (IOException e) {
            // A missing asset or a read error is printed, and the method falls through to return
            // null.
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
