package com.ea.game.pogogames_row;

import com.ea.blast.MainActivity;

/**
 * The game's start: the launcher activity, which loads the engine before anything reads from it.
 */
public class GameActivity extends MainActivity
{
    static
    {
        System.loadLibrary("engine");
    }
}
