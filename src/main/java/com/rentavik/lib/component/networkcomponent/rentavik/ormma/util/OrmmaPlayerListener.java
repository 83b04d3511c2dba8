/*
 * Callbacks for a player's preparation, completion and error, each taking no arguments.
 */
package com.rentavik.lib.component.networkcomponent.rentavik.ormma.util;

public interface OrmmaPlayerListener {
    public void onComplete();
    public void onPrepared();
    public void onError();
}
