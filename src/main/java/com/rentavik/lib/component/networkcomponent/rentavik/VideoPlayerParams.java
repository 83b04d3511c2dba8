/*
 * Per-URL playback settings: weak adaptor reference, precache flag, midpoint and end tracking
 * URLs.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import java.lang.ref.WeakReference;

final class VideoPlayerParams
{

    WeakReference<RentavikVideoAdaptor> mComponent;

    boolean mIsPrepared;

    String[] mMiddleVideoCallback;

    String[] mEndVideoCallback;

}
