/*
 * Generic lookup that returns a resource of type T for a string descriptor.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

public interface IResourse<T> {
	T getResource(String descriptor);
	
}
