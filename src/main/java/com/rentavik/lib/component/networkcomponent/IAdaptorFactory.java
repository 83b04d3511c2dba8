package com.rentavik.lib.component.networkcomponent;

import com.rentavik.lib.component.IRentavikAdaptor;

import java.util.Map;

/**
 * Represents a contract for any class which could create {@link IRentavikAdaptor} instances. You can
 * have several classes implementing this interface to create different adaptors.
 *
 */
public interface IAdaptorFactory {

  /**
   * Is called before any work with this object.
   * <p>Implementor must be ready to handle any call see <i>factory pattern</i>.
   *
   * @param config associative array with data needed to create adaptor instance. In case
   * of error on validation throws IllegalArgumentException with meaningful description of the error
   * @throws IllegalArgumentException when some of parameter is wrong
   *
   */
  public void initialize(Map<String, ?> config) throws IllegalArgumentException;

  /**
   * Creates and returns IRentavikAdaptor adaptor implementor.
   *
   * @param config associative array with data needed to create adaptor (parameters from zone
   * for example).
   * @return instance of adaptor if it could be created, <code>null</code> otherwise
   */
  IRentavikAdaptor createAdaptor(Map<String, ?> config);

  /**
   * Performs any actions before this object could be garbage collected
   */
  public void destroy();
}
