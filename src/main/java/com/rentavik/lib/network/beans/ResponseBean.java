/*
 * Jackson maps the ad server's JSON into the public fields of these beans and skips unknown keys
 * at every level. Getters hand the fields back unchanged, and null stands for any key the answer
 * lacked. The answer splits into the network name, a free config map, a colour map and the nested
 * ad data with its type. Only the two tracking url arrays are cleaned on read, by dropping null
 * and empty entries.
 */
package com.rentavik.lib.network.beans;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ad server's answer for a zone, read from JSON with Jackson: the network whose adaptor shows
 * the ad, its data, and the configuration for the library's services.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseBean implements Serializable {

  private static final long serialVersionUID = 1L;

  public String network;
  public Integer offer;
  public Color color;
  /**
   * Untyped because its keys and values vary; RentavikView passes the whole map to
   * ServerConfigurationService.configure.
   */
  public HashMap<String, Object> config;
  public ResponseData data;

  public String getNetwork() {
    return network;
  }

  public Integer getOffer() {
    return offer;
  }

  public Color getColor() {
    return color;
  }

  public Map<String, Object> getConfig() {
    return config;
  }

  public ResponseData getData() {
    return data;
  }

  /**
   * Colours of the creative by name, such as "bg", as hex strings.
   */
  public static class Color extends HashMap<String, String> {
    /**
     * A named subclass of HashMap<String, String> keeps the string value type visible to Jackson
     * through its generic superclass.
     */
    private static final long serialVersionUID = 1L;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ResponseData implements Serializable {

    private static final long serialVersionUID = 1L;

    public AdType adType;
    public String url;
    public String data;
    public Integer dataType;
    public Integer isInterstital;
    public Integer interstitialShowtime;
    public String videoUrl;
    public Integer skipButtonActivationTime;
    public String[] cbm;
    public String[] cbe;
    public String clickUrl;
    public String clickTrackingUrl;

    public AdType getAdType() {
      return adType;
    }

    public String getUrl() {
      return url;
    }

    public String getData() {
      return data;
    }

    public Integer getDataType() {
      return dataType;
    }

    public Integer getIsInterstital() {
      return isInterstital;
    }

    public Integer getInterstitialShowtime() {
      return interstitialShowtime;
    }

    public String getVideoUrl() {
      return videoUrl;
    }

    public Integer getSkipButtonActivationTime() {
      return skipButtonActivationTime;
    }

    /** The middle of video tracking urls, without empty ones. */
    public String[] getValidCbmArray() {
      return valid(cbm);
    }

    /** The end of video tracking urls, without empty ones. */
    public String[] getValidCbeArray() {
      return valid(cbe);
    }

    public String getClickUrl() {
      return clickUrl;
    }

    public String getClickTrackingUrl() {
      return clickTrackingUrl;
    }

    /**
     * Copies the non-null, non-empty urls into a new array in their order, so a null or all-empty
     * input gives an empty array rather than null and callers can loop without a check. Example:
     * {"a", "", null, "b"} gives {"a", "b"}.
     */
    private static String[] valid(String[] urls) {
      List<String> result = new ArrayList<String>();
      if (urls != null) {
        for (String url : urls) {
          if (url != null && url.length() != 0) {
            result.add(url);
          }
        }
      }
      return result.toArray(new String[0]);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AdType implements Serializable {

      private static final long serialVersionUID = 1L;

      public Integer extendedProperty;

      public Integer getExtendedProperty() {
        return extendedProperty;
      }
    }
  }
}
