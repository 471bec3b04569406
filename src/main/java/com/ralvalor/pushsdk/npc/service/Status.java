package com.ralvalor.pushsdk.npc.service;

/**
 * Status with which actions complete.
 *
 */
enum Status {

    /**
     * The action succeeded.
     */
    OK,

    /**
     * The action failed.
     */
    ERROR,

    /**
     * No result to return.
     */
    NO_RESULT;

}
