/*
 * Static helpers for the library: they check external storage and null arguments, close streams
 * quietly, parse colours, integers and CreativeDataType codes, give UTF-8 bytes and display
 * density, load bundled PNG images as drawables, and issue HTTP GET requests. The helpers keep no
 * state, so they may be called in any order.
 */
package com.rentavik.lib.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.rentavik.lib.network.TimeoutManager;
import com.rentavik.lib.network.beans.CreativeDataType;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers shared by the library's components.
 */
public final class Utils {

  /**
   * The private constructor keeps the class from being instantiated; every member is static.
   */
  private Utils() {
  }

  public static boolean canWriteToSDCard() {
    // True only for the MEDIA_MOUNTED state, so a read-only mount (MEDIA_MOUNTED_READ_ONLY) gives
    // false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  public static void checkNotNull(Object value, String message) throws IllegalArgumentException {
    if (value == null) {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Accepts null and swallows the IOException from close, so it can be called from finally blocks
   * such as the one in getImage.
   */
  public static void closeStream(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * Reads a colour such as "FF0000" or "#FF0000"; null when there is none or it does not parse.
   */
  public static Integer getColorFromHex(String hex) {
    if (hex == null) {
      return null;
    }
    try {
      // Color.parseColor needs the leading '#', so it is added when absent: "FF0000" becomes
      // "#FF0000" and parses to opaque red, 0xFFFF0000. Malformed input makes parseColor throw
      // IllegalArgumentException, which turns into null.
      return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Scans the enum values linearly and returns the first one whose code matches; a null code or an
   * unknown code gives null.
   */
  public static CreativeDataType getDataTypeByCode(Integer code) {
    for (CreativeDataType type : CreativeDataType.values()) {
      if (code != null && type.getCode() == code) {
        return type;
      }
    }
    return null;
  }

  /**
   * Trims before parsing, so " 42 " gives 42. A null value throws NullPointerException and "4.2"
   * throws NumberFormatException; both are RuntimeExceptions, so both give defaultValue.
   */
  public static int getIntValue(String value, int defaultValue) {
    try {
      return Integer.parseInt(value.trim());
    } catch (RuntimeException e) {
      return defaultValue;
    }
  }

  public static byte[] getParamsBytes(String params) {
    return params.getBytes(StandardCharsets.UTF_8);
  }

  public static float getScale(Context context) {
    // Ratio of physical pixels to density-independent pixels; 2.0 means one dp is two pixels.
    return context.getResources().getDisplayMetrics().density;
  }

  public static Drawable getSkipImage(Context context) {
    return getImage(context, "skip.png");
  }

  public static Drawable getVisitSiteImage(Context context) {
    return getImage(context, "visit.png");
  }

  public static Drawable getToolbarImage(Context context) {
    return getImage(context, "toolbar.png");
  }

  /**
   * A relative name resolves against this class's package, so "skip.png" is looked up as
   * com/rentavik/lib/util/skip.png on the classpath. The stream is closed in finally once decoding
   * is done, and closeStream tolerates a null stream.
   */
  private static Drawable getImage(Context context, String name) {
    InputStream in = Utils.class.getResourceAsStream(name);
    try {
      return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
    } finally {
      closeStream(in);
    }
  }

  /**
   * Builds a new DefaultHttpClient for each call; the returned response is left for the caller to
   * read.
   */
  public static HttpResponse makeGetRequest(String url) throws IOException {
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, TimeoutManager.getConnectTimeout());
    // The socket read timeout reuses the connect timeout value, so both waits have the same limit.
    HttpConnectionParams.setSoTimeout(params, TimeoutManager.getConnectTimeout());
    return new DefaultHttpClient(params).execute(new HttpGet(url));
  }
}
