/*
 * Static bridge between Java and native code for registration, message-part, error and
 * configuration calls. Receive hands incoming text to one listener under sListenerMutex. Each
 * capitalized wrapper calls its native counterpart while holding sPipeMutex, so only one wrapped
 * native call runs at a time. The two locks are separate, so a listener callback in progress does
 * not hold up native calls, and native calls do not hold up callbacks.
 */
package com.ea.CrossLangPipe;

public class C2DMJavaCppEndPoint
{	
	/**
	 * Only one listener is kept: SetListener replaces the previous one, and setting null turns
	 * delivery off.
	 */
	private static IJavaCppEndPointListener sListener = null;
	private static Object            sListenerMutex 	 = new Object();
	private static Object            sPipeMutex          = new Object();
	
	public static void SetListener(IJavaCppEndPointListener listener)
	{
		synchronized(sListenerMutex)
		{
			sListener = listener;
		}
	}
	
	/**
	 * Returns false when no listener is set. The callback runs while sListenerMutex is held, so a
	 * concurrent SetListener waits until it returns.
	 */
	public static boolean Receive(String msg)
	{
		synchronized(sListenerMutex)
		{
			boolean result = false;
			if(sListener != null) result = sListener.OnReceiveMessage(msg);
			return result;
		}
    }
	
	// Mutex protected communication pipe APIs
		public static boolean InitC2DMJNI() 
		{ 
			synchronized(sPipeMutex)
			{
				return C2DMJavaCppEndPoint.initC2DMJNI();
			}
		}	
		
		public static boolean ShutdownC2DMJNI() 
		{ 
			synchronized(sPipeMutex)
			{
				return C2DMJavaCppEndPoint.shutdownC2DMJNI();
			}
		}	
		
		public static boolean OnRegisterJNI(String registrationID) 
		{ 
			synchronized(sPipeMutex)
			{
				return C2DMJavaCppEndPoint.onRegisterJNI(registrationID);
			}
		}	
		
		public static boolean OnUnRegisterJNI() 
		{ 
			synchronized(sPipeMutex)
			{
				return C2DMJavaCppEndPoint.onUnRegisterJNI();
			}
		}	
		
		public static boolean OnMessagePartsCountJNI(int msgPartsCount) 
		{ 
			synchronized(sPipeMutex)
			{
				return C2DMJavaCppEndPoint.onMessagePartsCountJNI(msgPartsCount);
			}
		}	
		
		public static boolean OnMessagePartJNI(String key, String value) 
		{ 
			synchronized(sPipeMutex)
			{
				return C2DMJavaCppEndPoint.onMessagePartJNI(key, value);
			}
		}	
		
		public static boolean OnErrorJNI(String errorID) 
		{ 
			synchronized(sPipeMutex)
			{
				return C2DMJavaCppEndPoint.onErrorJNI(errorID);
			}
		}	
		
		/**
		 * Goes through SetEASPConfiguration under the same pipe lock as the other wrappers.
		 */
		public static boolean SendPackageDetails(String msg, String version)
		{
			synchronized(sPipeMutex)
			{
				return SetEASPConfiguration(msg, version);
			}
		}
	
    /**
     * These natives take no lock themselves; only the wrappers above serialize on sPipeMutex.
     */
    public static native boolean    SetEASPConfiguration (String msg, String version);	

	public static native boolean initC2DMJNI();    
	public static native boolean shutdownC2DMJNI();
	
	public static native boolean onRegisterJNI(String registrationID);
	public static native boolean onUnRegisterJNI();
	
	public static native boolean onMessagePartsCountJNI(int msgPartsCount);
	public static native boolean onMessagePartJNI(String key, String value);

	public static native boolean onErrorJNI(String errorID);
}
