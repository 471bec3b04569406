/*
 * Android test case holding one test method with an empty body.
 */
package com.ralvalor.pushsdk.test;

import android.test.AndroidTestCase;

public class TestHttpJson extends AndroidTestCase {

	/**
	 * With no statements to run, JUnit reports this test as passed.
	 */
	public void testsendJsonHttp() { 
	}

}
