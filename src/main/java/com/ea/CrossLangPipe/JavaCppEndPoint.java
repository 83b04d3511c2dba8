/*
 * Static two-way text pipe between Java and native code. Send passes a string to native code under
 * a pipe lock. Receive offers an incoming string to registered listeners in the order they were
 * added.
 */
package com.ea.CrossLangPipe;

import java.util.Iterator;
import java.util.Vector;

public class JavaCppEndPoint
{	
	/**
	 * Vector allows duplicates, so a listener added twice is offered each message twice; remove
	 * drops only the first occurrence.
	 */
	private static Vector<IJavaCppEndPointListener> sListeners    = new Vector<IJavaCppEndPointListener>();
	private static Object                           sListenerMutex = new Object();
	private static Object                           sPipeMutex     = new Object();
	
	public static void AddListener(IJavaCppEndPointListener listener)
	{
		synchronized(sListenerMutex)
		{
			sListeners.add(listener);
		}
	}
	
	public static void RemoveListener(IJavaCppEndPointListener listener)
	{
		synchronized(sListenerMutex)
		{
		   sListeners.remove(listener);
		}
	}
	
	public static boolean Send(String msg)
	{
		synchronized(sPipeMutex)
		{
			return ToCppJavaEndPoint(msg);
		}
	}
	
	public static boolean Receive(String msg)
	{
		boolean result = false;
		
		synchronized(sListenerMutex)
		{
			if(!sListeners.isEmpty())
			{
				 Iterator<IJavaCppEndPointListener> it    = sListeners.iterator();
				    
				 while (it.hasNext()) 
				 {
					 IJavaCppEndPointListener listener = it.next();
					 // Stops at the first listener that returns true. A false result means no
					 // listener handled the message or none are registered.
					 result = listener.OnReceiveMessage(msg);
					 if(result) break;
				 }
			}
			return result;
		}
    }
	
    public static native boolean    ToCppJavaEndPoint (String msg);
}
