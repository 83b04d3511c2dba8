/*
 * Constant holding the C2D_MESSAGE permission name string.
 */
package com.ea.game.pogogames_row;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.ea.game.pogogames.permission.C2D_MESSAGE";
    }
}
