/*
 * Time constants in milliseconds: a request timeout and spans of one and seven days.
 */
package com.example.etc;

public class LongOperate {

	public static final int  TIME_OUT = 20000;
	public static final long ONE_DAY  = 86400000;//24*3600*1000
	public static final long SEVEN_DAY  = 604800000;//7*24*3600*1000
}
