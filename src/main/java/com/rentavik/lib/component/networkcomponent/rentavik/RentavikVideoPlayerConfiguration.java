/*
 * Holds video player parameters in a static map keyed by video url, guarded by the map's lock, so
 * that the launching side and the player share them across an activity start.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import java.util.HashMap;
import java.util.Map;

final class RentavikVideoPlayerConfiguration {

  private static final Map<String, VideoPlayerParams> PLAYER_PARAMS_MAP = new HashMap<String, VideoPlayerParams>(10);

  private RentavikVideoPlayerConfiguration() {

  }

  /**
   * Returns null when no params were stored for the url.
   */
  static VideoPlayerParams getVideoPlayerParams(String videoUrl) {
    synchronized(PLAYER_PARAMS_MAP) {
      return PLAYER_PARAMS_MAP.get(videoUrl);
    }
  }

  static void setVideoPlayerParams(String videoUrl, VideoPlayerParams newValue) {
    synchronized(PLAYER_PARAMS_MAP) {
      PLAYER_PARAMS_MAP.put(videoUrl, newValue);
    }
  }

  static void removeVideoPlayerParams(String videoUrl) {
    synchronized(PLAYER_PARAMS_MAP) {
      PLAYER_PARAMS_MAP.remove(videoUrl);
    }
  }

}
