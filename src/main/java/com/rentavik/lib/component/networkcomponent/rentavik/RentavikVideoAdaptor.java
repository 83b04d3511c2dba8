/*
 * Plays a video creative in a fullscreen activity, using a locally cached copy when one exists.
 * The constructor starts SD card watching and the video cache, and checkParameters requires a
 * non-empty video url. getNewAd and supports replace mVideoUrl with the cached local path when it
 * is found; when the file is not cached, a precache request starts caching it. play records
 * whether the video is prepared and launches through ActivtyLauncher. Its beforeLaunch callback
 * marks the player as showing and stores the player parameters in
 * RentavikVideoPlayerConfiguration, keyed by the same url that getIntent passes.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.rentavik.lib.component.IRentavikAdaptor;
import com.rentavik.lib.component.activitylauncher.ActivtyLauncher;
import com.rentavik.lib.component.activitylauncher.IActivityLauncherSource;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.service.SdCardWatchingService;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * In case there is video url for this ad
 */
final class RentavikVideoAdaptor extends AbstractRentavikAdaptor {

  /**
   * String used to identify this kind of adaptor
   */
  static final String NETWORK_NAME = "rentavikVideo";

  /**
   * URL to get video view from
   */
  String mVideoUrl;

  /**
   * Instance of cache to check if video has been already downloaded
   */
  private VideoCache mVideoCache;

  /**
   * Set by play and read in beforeLaunch, which builds the player parameters during the launch.
   */
  private boolean mPlayFromCache;

  /**
   * Falls back to 4000 when the response gives none, and is sent as the SHOW_CLOSE_AFTER extra.
   */
  private Integer mShowCloseAfter;

  RentavikVideoAdaptor(Context context, String internalId) {
    super(context, internalId);
    mTag = internalId + " VideoAdaptor";
    SdCardWatchingService.startWatching(context);
    // The cache is initialised here, before getInstance below reads it.
    VideoCache.initCache(context);
    mVideoCache = VideoCache.getInstance();
  }

  @Override
  protected void checkParameters(Map<String, ?> adaptorParameters)
      throws IllegalArgumentException {
    super.checkParameters(adaptorParameters);
    ResponseBean.ResponseData responseData = getResponseData();
    mVideoUrl = responseData.getVideoUrl();
    mShowCloseAfter = responseData.getSkipButtonActivationTime();
    if(mShowCloseAfter == null) {
      mShowCloseAfter = 4000;
    }

    // An empty url is rejected as well as a null one.
    if(mVideoUrl == null || mVideoUrl.length() == 0) {
      throw new IllegalArgumentException("video url can not be null");
    }
  }

  @Override
  public View precacheAd() {
    // Returns null because video not provides ability to have precached ads showed in banner
    return null;
  }

  @Override
  public IRentavikAdaptor.RentavikAdType getAdType() {
    return IRentavikAdaptor.RentavikAdType.INTERSTITIAL_AD_TYPE;
  }

  @Override
  public String getNetworkName() {
    return NETWORK_NAME;
  }

  @Override
  public View getNewAd() {
    // A cached file switches playback to the local path and marks it prepared; otherwise the
    // remote url is played unprepared. No banner view exists, so it returns null.
    String localPath = mVideoCache.hasFileInCache(mVideoUrl);
    boolean isPrepared = false;
    if(localPath != null) {
      isPrepared = true;
      mVideoUrl = localPath;
    }
    play(isPrepared);
    return null;
  }

  @Override
  public void precacheInterstitialAd() {
    // Reports loaded at once; the download itself is started by supports.
    getAdaptorListener().didLoad(NETWORK_NAME, true);
  }

  @Override
  public void showPrecachedInterstitialAd() {
    // Plays as prepared without checking the cache, using whatever url supports or getNewAd last
    // left in mVideoUrl.
    play(true);
  }

  private void play(boolean isPrepared) {
    mPlayFromCache = isPrepared;
    showActivity(getContext(), mTag, this);
  }

  private VideoPlayerParams createParametersObject(boolean isPrepared) {
    VideoPlayerParams params = new VideoPlayerParams();
    // The params live in a static map, so a weak reference keeps them from holding this adaptor in
    // memory.
    params.mComponent = new WeakReference<RentavikVideoAdaptor>(this);
    params.mIsPrepared = isPrepared;
    ResponseBean.ResponseData responseData = getResponseData();
    params.mMiddleVideoCallback = responseData.getValidCbmArray();
    params.mEndVideoCallback = responseData.getValidCbeArray();
    return params;
  }

  @Override
  public Intent getIntent() {
    Intent intent = new Intent(getContext().getApplicationContext(), RentavikFullscreenActivity.class);
    intent.putExtra(RentavikFullscreenActivity.IMPLEMENTATION_ID_KEY, VideoFullscreen.IMPLEMENTATION_ID);
    intent.putExtra(VideoFullscreen.VIDEO_URL, mVideoUrl);
    // The hide delay is fixed, while the show delay comes from the response.
    intent.putExtra(VideoFullscreen.HIDE_CLOSE_AFTER, 5000);
    intent.putExtra(VideoFullscreen.SHOW_CLOSE_AFTER, mShowCloseAfter);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    return intent;
  }

  @Override
  public boolean isAllowedToLaunch() {
    return !VideoFullscreen.sIsShowingVideoNow;
  }

  @Override
  public void beforeLaunch() {
    // Marks the player as showing before the params are stored and the activity starts.
    VideoFullscreen.sIsShowingVideoNow = true;
    VideoPlayerParams videoParams = createParametersObject(mPlayFromCache);
    // Params are keyed by mVideoUrl, which may already be the local path. The player must look
    // them up with the same value as the VIDEO_URL extra.
    RentavikVideoPlayerConfiguration.setVideoPlayerParams(mVideoUrl, videoParams);
  }

  @Override
  public void onActivityNotFound(String activityName) {
    // Undoes beforeLaunch when the activity cannot be started.
    VideoFullscreen.sIsShowingVideoNow = false;
  }

  /**
   * Launches directly with params supplied by the caller, without ActivtyLauncher and without a
   * SHOW_CLOSE_AFTER extra. It returns false, and clears the showing flag, only when the activity
   * is missing; the stored params stay in the map in that case.
   */
  static boolean showActivity(Context context, String videoUrl, VideoPlayerParams videoParams,
      String logTag) {
    boolean result = true;
    try {
      VideoFullscreen.sIsShowingVideoNow = true;
      RentavikVideoPlayerConfiguration.setVideoPlayerParams(videoUrl, videoParams);
      Intent intent = new Intent(context.getApplicationContext(), RentavikFullscreenActivity.class);
      intent.putExtra(RentavikFullscreenActivity.IMPLEMENTATION_ID_KEY, VideoFullscreen.IMPLEMENTATION_ID);
      intent.putExtra(VideoFullscreen.VIDEO_URL, videoUrl);
      intent.putExtra(VideoFullscreen.HIDE_CLOSE_AFTER, 5000);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      context.startActivity(intent);

    } catch(ActivityNotFoundException e) {
      VideoFullscreen.sIsShowingVideoNow = false;
      LOG.logError(logTag, "Cannot load Rentavik video player. " +
          "Did you add com.rentavik.lib.component.networkcomponent.rentavik.RentavikFullscreenActivity activity to your manifest file?");
      result = false;
    }
    return result;
  }

  /**
   * Launches through ActivtyLauncher, which calls back into source for the intent and the launch
   * hooks.
   */
  static void showActivity(Context context, String logTag,
      IActivityLauncherSource source) {
    new ActivtyLauncher(source, context).setNetworkName(NETWORK_NAME).setTag(logTag).launchActivity();
  }

  @Override
  public boolean supports(String action) {
    // Example: for an uncached video, a precache interstitial action starts the download and
    // returns false, while any other action returns true and keeps the remote url. Once the video
    // is cached, mVideoUrl becomes the local path and the method returns true.
    String localPath = mVideoCache.hasFileInCache(mVideoUrl);
    if(localPath == null) {
      if(action.equals(IRentavikAdaptor.AdaptorAction.PRECACHE_INTERSTITIAL.getCode())) {
        mVideoCache.cacheVideo(mVideoUrl);
        return false;
      }
    } else {
      mVideoUrl = localPath;
    }
    return true;
  }
}
