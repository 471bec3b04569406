package com.ralvalor.pushsdk.npc.service;

/**
 * A callback interface for trace point and exception trace handling.
 *
 */
public interface MqttTraceHandler {

    /**
     * Implementations receive a tag and a message. traceException also receives the exception.
     */
    public abstract void traceDebug(String tag, String message);

    public abstract void traceError(String tag, String message);

    public abstract void traceException(String tag, String message,
                                        Exception e);

}
