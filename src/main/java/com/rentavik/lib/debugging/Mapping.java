package com.rentavik.lib.debugging;

/**
 * What a debugging bridge maps the given objects to; the bridge is handed in by the library's
 * caller.
 */
public class Mapping {
}
