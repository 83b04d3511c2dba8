/*
 * Contract for a debugging bridge: it takes view, publisher and zone ids, reports logging override
 * and server, builds mappings, and has activity and teardown hooks.
 */
package com.rentavik.lib.debugging;

import java.util.Map;

public interface IDebugBridge {

    boolean isLoggingOverridden();

    void setViewId(String viewId);
    void setPubId(String pubId);
    void setZoneId(String zoneId);

    Mapping getMapping(Map<String, Object> mappedObjects);
    String getServer();

    void destroy();
    void onShowActivity();
    void onHideActivity();
}
