/*
 * Holds module type ids whose values are fetched from native code when the class is initialized.
 * Subclasses compare against these native values rather than Java literals, and the native library
 * must be loaded before the first use.
 */
package com.ea.blast;

// Module type id values provided by the native side
abstract class ModuleCatalog
{
    /**
     * Each constant is assigned from a native call, so it is not a compile-time constant and
     * cannot serve as a switch case label.
     */
    protected static final int kModuleTypeIdInvalid = NativeGetModuleTypeIdInvalid();

    protected static final int kModuleTypeIdAccelerometer = NativeGetModuleTypeIdAccelerometer();
    protected static final int kModuleTypeIdCompass = NativeGetModuleTypeIdCompass();
    protected static final int kModuleTypeIdDisplay = NativeGetModuleTypeIdDisplay();
    protected static final int kModuleTypeIdGyroscope = NativeGetModuleTypeIdGyroscope();
    protected static final int kModuleTypeIdPhysicalKeyboard = NativeGetModuleTypeIdPhysicalKeyboard();
    protected static final int kModuleTypeIdTouchPad = NativeGetModuleTypeIdTouchPad();
    protected static final int kModuleTypeIdTouchScreen = NativeGetModuleTypeIdTouchScreen();
    protected static final int kModuleTypeIdVirtualKeyboard = NativeGetModuleTypeIdVirtualKeyboard();

    // NATIVE METHODS

    protected static native int NativeGetModuleTypeIdInvalid();
    
    protected static native int NativeGetModuleTypeIdAccelerometer();
    protected static native int NativeGetModuleTypeIdCompass();
    protected static native int NativeGetModuleTypeIdDisplay();
    protected static native int NativeGetModuleTypeIdGyroscope();    
    protected static native int NativeGetModuleTypeIdPhysicalKeyboard();
    protected static native int NativeGetModuleTypeIdTouchPad();
    protected static native int NativeGetModuleTypeIdTouchScreen();
    protected static native int NativeGetModuleTypeIdVirtualKeyboard();
}
