/*
 * Appends one timestamped connection-state line per call to a text file in the app's files
 * directory. The method is synchronized on the class, so concurrent callers never interleave their
 * writes to the file.
 */
package com.ralvalor.pushsdk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 功能：记录推送连接状态的变化，追加到应用files目录下的记录文件
 */
public class PushTestRecorde {

    private static final String RECORD_FILE_NAME = "push_connection_state.txt";

    /**
     * 追加一条连接状态记录
     * @param record 记录内容
     * @param context 上下文
     */
    public static synchronized void addPushConnectionStateRecord(String record, Context context) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
        // Locale.US keeps the digits ASCII.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        FileWriter writer = null;
        try {
            // The true flag opens the file in append mode, so earlier records are kept; the file
            // is created if it is absent.
            writer = new FileWriter(new File(context.getFilesDir(), RECORD_FILE_NAME), true);
            writer.write(time + " " + record + "\n");
        } catch (IOException e) {
            // A write failure is only logged and never rethrown, so the caller carries on and the
            // record is lost.
            LogHelper.getHelper().e("addPushConnectionStateRecord fail");
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LogHelper.getHelper().e("addPushConnectionStateRecord close fail");
                }
            }
        }
    }
}
