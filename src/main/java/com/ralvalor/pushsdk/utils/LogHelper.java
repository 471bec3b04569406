/*
 * Writes to android.util.Log under one fixed tag and prefixes most messages with the thread, file,
 * line and method taken from the current stack. One lazily created shared instance serves every
 * caller. Each level method checks LOG_LEVEL and LOG_MINIF before doing any work; with VERBOSE and
 * false, every level is emitted.
 */
package com.ralvalor.pushsdk.utils;

import android.util.Log;

public class LogHelper {

    private final static String TAG = "xpush_sdk_log";

    /**
     * Messages below this level are skipped; VERBOSE is the lowest level, so nothing is filtered.
     */
    private final static int LOG_LEVEL = Log.VERBOSE;
    
    /**
     * When true, every logging method returns at once.
     */
    private static final boolean LOG_MINIF = false;
    
    private String mClassName;
    
    private static LogHelper logger;
    
    private LogHelper()
    {}
    
    private LogHelper(String str)
    {
        mClassName = str;
    }
    
    /**
     * Tag matters only for the call that creates the shared instance. Later calls ignore it, and
     * if getHelper() ran first it is never set.
     */
    public static LogHelper getHelper(String Tag)
    {
        if( logger == null)
            logger = new LogHelper(Tag);
        
        return logger;
    }
    
    public static LogHelper getHelper()
    {
        if( logger == null)
            logger = new LogHelper();
        
        return logger;
    }
    
    /**
     * 获取函数名，主要是在日志中打印出来源，便于定位问题
     * @return 调用位置描述，找不到时返回null
     */
    private String getFunctionName()
    {
        // Returns the first frame that is not native, not in Thread and not in LogHelper,
        // formatted like [ main: Foo.java:42 run ].
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        
        if (sts == null) {
           return null;
        }
        
        for (StackTraceElement st : sts)
        {
            if (st.isNativeMethod()) {
                continue;
            }
            
            if (st.getClassName().equals(Thread.class.getName())) {
                continue;
            }
            
            if (st.getClassName().equals(this.getClass().getName())) {
                continue;
            }
            
            return "[ " + Thread.currentThread().getName() + ": " + st.getFileName() + ":" + st.getLineNumber() + " " + st.getMethodName() + " ]";
        }
        
        // Null when every frame was skipped; the callers then log the bare message.
        return null;
    }
    
    public void i( Object str)
    {
        if( LOG_LEVEL > Log.INFO || LOG_MINIF)
            return;
        
        String name = getFunctionName();
        
        // Without a location the message is logged as str.toString(), which throws on null input,
        // while the prefixed branch prints null.
        if( name!= null)
            Log.i(TAG, name + " - " + str);
        else
            Log.i(TAG, str.toString());
    }
    
    public void d(Object str)
    {
        if( LOG_LEVEL > Log.DEBUG || LOG_MINIF)
            return;
        
        String name = getFunctionName();
        
        if( name!= null)
            Log.d(TAG, name + " - " + str);
        else
            Log.d(TAG, str.toString());     
    }
    
    public void v(Object str)
    {
        if( LOG_LEVEL > Log.VERBOSE || LOG_MINIF)
            return;
        
        String name = getFunctionName();
        
        if( name!= null)
            Log.v(TAG, name + " - " + str);
        else
            Log.v(TAG, str.toString());
    }
    
    public void w(Object str)
    {
        if( LOG_LEVEL > Log.WARN || LOG_MINIF)
        	return;
        
        String name = getFunctionName();
        
        if( name!= null)
            Log.w(TAG, name + " - " + str);
        else
            Log.w(TAG, str.toString());
    }
    
    public void e(Object str)
    {
        if( LOG_LEVEL > Log.ERROR || LOG_MINIF)
            return ;
        
        String name = getFunctionName();
        
        if( name!= null)
            Log.e(TAG, name + " - " + str);
        else
            Log.e(TAG, str.toString());
    }
    
    public void e(Exception ex)
    {
        if( LOG_LEVEL > Log.ERROR || LOG_MINIF)
            return ;
        
        // Logs the exception with its stack trace under the fixed text error, without a caller
        // location.
        Log.e(TAG, "error", ex);
    }
    
    public void e(String log, Throwable tr){
        if( LOG_LEVEL > Log.ERROR || LOG_MINIF)
            return ;
            
        // A null log skips the stack walk, and the text then reads null after the thread name.
        if (log != null) {
            String line = getFunctionName();
            Log.e(TAG, "{Thread:" + Thread.currentThread().getName() + "}" + "[" + line + ":] " + log + "\n", tr);  
        }
        else {
            Log.e(TAG, "{Thread:" + Thread.currentThread().getName() + "}" + log + "\n", tr);  
        }
    }

}
