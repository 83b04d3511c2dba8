/*
 * Callback for an incoming text message; returning true makes JavaCppEndPoint stop offering it to
 * later listeners.
 */
package com.ea.CrossLangPipe;

public interface IJavaCppEndPointListener 
{
	boolean OnReceiveMessage(String msg);
}
