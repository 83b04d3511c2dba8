/*
 * Operations the fullscreen page's script may invoke: close the host activity, or open an outside
 * URL.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

interface IJsBridge {
  void closeActivity();

  void openExternalURL(String urlString);
}
