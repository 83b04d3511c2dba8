/*
 * Creates the WebView that renders an ad response and loads the creative into it. createViews
 * picks an OrmmaView when the ad type's extended property equals 1024, and a CustomHTML5VideoView
 * otherwise. It then applies the response's "bg" color, scroll, zoom and JavaScript settings, any
 * layout params and finally the optional configurator. loadContent, setOrmmaListener and the two
 * getters rely on createViews having run; before that they do nothing or return null.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.rentavik.lib.component.networkcomponent.IActivityLifeCycleAware;
import com.rentavik.lib.component.networkcomponent.rentavik.ormma.OrmmaView;
import com.rentavik.lib.network.beans.ResponseBean;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

public class WebViewFactory {

    private final Context mContext;
    private final ResponseBean.ResponseData mRdata;
    private final ResponseBean mFullResponse;
    private CustomHTML5VideoView mWebView;
    private OrmmaView mOrmmaView;
    /**
     * Minimal page with zeroed spacing and centered content; wrapHtmlIfNeed puts the creative in
     * place of its single "?".
     */
    private static final String HTML_WRAPPER = "<html><head><style>html, body {padding: 0; margin: 0; border: 0; text-align: center;}</style></head><body>?</body></html>";

    private IWebViewConfigurator mConfigurator;

    private static final LoggerExt LOG = LoggerExt.getInstance();
    private static final String TAG = WebViewFactory.class.getSimpleName();

    public WebViewFactory(Context context, ResponseBean.ResponseData rData, ResponseBean rFullResponse) {
        mContext = context;
        mRdata = rData;
        mFullResponse = rFullResponse;
    }

    /**
     * The plain view gets the markup as UTF-8 HTML with no base URL, while an ORMMA view receives
     * it unchanged through loadOrmmaScript.
     */
    public void loadContent(String ad) {
        if (mWebView != null){
            mWebView.loadDataWithBaseURL(null, wrapHtmlIfNeed(ad), "text/html", "utf-8", null);
        }
        else if (mOrmmaView != null){
            mOrmmaView.loadOrmmaScript(ad);
        }
    }

    public void setOrmmaListener(OrmmaView.OrmmaViewListener listener) {
        if (mOrmmaView != null && listener != null) {
            mOrmmaView.setListener(listener);
        }
    }
    /**
     * Wraps only when neither "<html" nor "<HTML" occurs: "<img src='a.png'>" ends up inside the
     * wrapper's body, and a mixed-case "<Html" is not recognized, so that markup is wrapped too.
     */
    private static String wrapHtmlIfNeed(String ad) {
        if (( ad.indexOf("<html")<0 )
            && ( ad.indexOf("<HTML")<0 )
        ) {
            ad = HTML_WRAPPER.replace("?", ad);
        }
        return ad;
    }

    public void createViews(ViewGroup.LayoutParams layoutParams) {
        WebView wv;
        if (isOrmmaCreative()) {
            mOrmmaView = new OrmmaView(mContext);
            wv = mOrmmaView;
        } else {
            mWebView = new CustomHTML5VideoView(mContext);
            wv = mWebView;
        }
        setBackgroundColor(wv);

        // getActiveView prefers mWebView, so on a first call this is the view just created.
        wv = getActiveView();

        wv.setClickable(true);
        wv.setScrollContainer(false);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);

        final WebSettings s = wv.getSettings();
        s.setSavePassword(false);
        s.setSaveFormData(false);
        s.setJavaScriptEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);

        if (layoutParams != null) {
            wv.setLayoutParams(layoutParams);
        }
        // The configurator runs last, so it can override any setting made above.
        if (mConfigurator != null) {
            mConfigurator.configure(wv);
        }
    }
    
    /**
     * Uses the response color's "bg" entry only when Utils.getColorFromHex returns a value;
     * otherwise the view keeps its default background.
     */
    private void setBackgroundColor(WebView wv) {
        final ResponseBean.Color color = mFullResponse.getColor();
        if (color != null) {
            final String bg = color.get("bg");
            final Integer colorFromHex = Utils.getColorFromHex(bg);
            if (colorFromHex != null ) {
                LOG.logDebug(TAG, "Setting {0} background color to Ormma view", bg);
                wv.setBackgroundColor(colorFromHex);
            }
        }
    }

    /**
     * False when the ad type or its extended property is missing.
     */
    private boolean isOrmmaCreative(){
        final ResponseBean.ResponseData.AdType adType = mRdata.getAdType();
        if (adType == null) return false;
        final Integer extendedProperty = adType.getExtendedProperty();
        if (extendedProperty == null) return false;
        return extendedProperty.equals(Integer.valueOf(1024));
    }

    public WebView getActiveView() {
        return mWebView != null ? mWebView : mOrmmaView;
    }
    /**
     * Returns the same object as getActiveView, typed as IActivityLifeCycleAware.
     */
    public IActivityLifeCycleAware getActiveLifecycle() {
        return mWebView != null ? mWebView : mOrmmaView;
    }

    interface IWebViewConfigurator {
        void configure(WebView wv);
    }

    public void setConfigurator(IWebViewConfigurator configurator) {
        mConfigurator = configurator;
    }
}
