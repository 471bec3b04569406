/*
 * Holds one process-wide fixed pool of MAX_CACHE_TASK threads, created when the class is first
 * initialized.
 */
package com.ralvalor.pushsdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 类描述：管理推送业务内线程
 */
public class XDJAExecutorService {
    
    /**
     * 外部最大线程数
     */
    private static final int MAX_CACHE_TASK = 5;
    
    /**
     * 多线程管理器
     */
    public static ExecutorService BUSINESS_LIMITED_TASK_EXECUTOR = null;
    
    static{
        // Extra tasks wait in the pool's queue until one of the five threads is free.
        BUSINESS_LIMITED_TASK_EXECUTOR = Executors.newFixedThreadPool(MAX_CACHE_TASK);
    }
}
