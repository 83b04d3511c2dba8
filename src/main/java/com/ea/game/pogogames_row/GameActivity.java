package com.ea.game.pogogames_row;

import android.os.Bundle;

import com.ea.blast.MainActivity;
import com.ea.pogo.PogoUI.RentavikAdController;

/**
 * The game's start: the launcher activity, which loads the engine before anything reads from it
 * and runs the ad controller that the game's core drives.
 */
public class GameActivity extends MainActivity
{
    /** The ids of this app at the ad server. */
    static final String AD_PUBLISHER_ID = "pogogames";
    static final String AD_BANNER_ZONE_ID = "banner";
    static final String AD_INTERSTITIAL_ZONE_ID = "interstitial";
    /** Seconds a banner shows before the next one. */
    static final int AD_BANNER_REFRESH = 60;

    static
    {
        // Runs when the class is first used, before onCreate, so the engine's native methods can
        // bind.
        System.loadLibrary("engine");
    }

    /**
     * Set only in the activity that became MainActivity.instance; otherwise it stays null.
     */
    RentavikAdController mAdController;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A second launch ends in MainActivity.onCreate without becoming the instance.
        if (MainActivity.instance == this)
        {
            mAdController = new RentavikAdController();
            mAdController.Init(this, AD_PUBLISHER_ID, AD_BANNER_ZONE_ID, AD_INTERSTITIAL_ZONE_ID, AD_BANNER_REFRESH);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mAdController.onResume();
    }

    @Override
    protected void onPause()
    {
        // The ad controller pauses and is destroyed before the activity does the same, the reverse
        // of onResume.
        mAdController.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        mAdController.onDestroy();
        super.onDestroy();
    }
}
