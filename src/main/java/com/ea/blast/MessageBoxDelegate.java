/*
 * Shows a modal alert dialog and blocks the caller until a button is clicked. JavaMessageBox
 * stores the text and buttons in fields and posts createMessage to the UI thread. It then polls
 * mClickedIndex every 25 ms, while onClick maps the pressed button to 0, 1 or 2. The fields are
 * shared between threads, and only mClickedIndex is volatile.
 */
package com.ea.blast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public class MessageBoxDelegate
    implements DialogInterface.OnClickListener
{
    private String mCurrentThread;
    private String mTitle;
    private String mText;
    private int mType;
    private String mButton1;
    private String mButton2;
    private String mButton3;
    private int mButtonCount;
    private volatile int mClickedIndex;

    private Runnable mRunnable;

    private void createMessage()
    {
        mClickedIndex = -1;
        
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(MainActivity.instance);
        
        builder.setCancelable(false);
        
        builder.setTitle(mTitle);       
        builder.setMessage(mText);
        // Buttons fill positive, neutral and negative in that order, so a count of 2 shows button1
        // and button2.
        if (mButtonCount > 0) builder.setPositiveButton(mButton1, this);
        if (mButtonCount > 1) builder.setNeutralButton(mButton2, this);
        if (mButtonCount > 2) builder.setNegativeButton(mButton3, this);
        Dialog dialog = builder.create();
        dialog.show();
        
        // case when the dialog box is created within the main thread
        if (Thread.currentThread().toString().equals(mCurrentThread)) mClickedIndex = -2;
    }
    
    public int JavaMessageBox(String text, String title, int type, int buttonCount, String button1, String button2, String button3)
    {
    	mCurrentThread = Thread.currentThread().toString();
        
        mTitle = title;        
        mText = text;
        mType = type;
        mButton1 = button1;
        mButton2 = button2;
        mButton3 = button3;
        mButtonCount = buttonCount;
        mClickedIndex = -1;
              
        mRunnable = new Runnable() 
        {
            @Override
            public void run() 
            {
                createMessage();
            }
        };   
        
        MainActivity.instance.runOnUiThread(mRunnable);
                
        // wait for a button click unless the activity gets suspended
        while (mClickedIndex == -1)
        {
	        try 
	        {
				if (MainActivity.activitySuspended) break;
				Thread.sleep(25);
			} 
	        catch (Exception e) 
	        {
				e.printStackTrace();
			}
        }     
        
        return mClickedIndex;
    }    
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
    	switch (which)
    	{
    	case Dialog.BUTTON_POSITIVE:
    		mClickedIndex = 0;
    		break;
    	case Dialog.BUTTON_NEUTRAL:
    		mClickedIndex = 1;
    		break;
    	case Dialog.BUTTON_NEGATIVE:
    		mClickedIndex = 2;
    		break;
    	}
    	
    	dialog.dismiss();
    }
}
