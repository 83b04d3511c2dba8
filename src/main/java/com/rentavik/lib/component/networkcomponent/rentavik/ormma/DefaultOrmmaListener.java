package com.rentavik.lib.component.networkcomponent.rentavik.ormma;

/**
 * Lets the view expand and collapse itself, and does nothing on hide and show.
 */
public class DefaultOrmmaListener implements OrmmaView.OrmmaViewListener {

  @Override
  public boolean onExpand() {
    // True lets OrmmaView change its own layout; false leaves the layout as it is.
    return true;
  }

  @Override
  public boolean onExpandClose() {
    return true;
  }

  @Override
  public void onHide() {
  }

  @Override
  public void onShow() {
  }
}
