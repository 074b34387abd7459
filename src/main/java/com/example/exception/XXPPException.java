/*
 * A checked exception that carries a message and an optional cause, with no state of its own.
 */
package com.example.exception;

public class XXPPException extends Exception {

	private static final long serialVersionUID = 1L;

	public XXPPException(String msg){
		super(msg);
	}
	
	public XXPPException(String msg,Throwable e){
		super(msg,e);
	}
}
