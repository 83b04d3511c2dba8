/*
 * Checks that touch events reach the engine as one pointer call each, with an action code, input
 * module, pointer id and coordinates. It also checks that the renderer forwards surface and frame
 * callbacks and installs its uncaught-exception handler only once on the GL thread.
 */
package com.ea.blast;

import static org.junit.Assert.*;

import android.view.InputDevice;
import android.view.MotionEvent;

import com.ea.game.pogogames_row.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputAndDrawingTest
{
    /**
     * Consumes the floats as x,y pairs and gives the pointers ids 0, 1 and so on; with an odd
     * count, the last float is ignored by the integer division.
     */
    private static MotionEvent event(int action, int source, float... xy)
    {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, meta and button states are 0, precision is 1, and device id,
        // edge flags and flags are 0; only action, pointers and source vary.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, source, 0);
    }

    private static String pointer(String event, int module, int id, String x, String y)
    {
        return "TouchSurfaceAndroid.NativeOnPointerEvent(" + event + ", " + module + ", " + id + ", " + x + ", " + y + ")";
    }

    @Test
    public void touchesReachTheEngineWithPointerAndModule()
    {
        GameActivity activity = GameRun.launch().get();
        GameRun run = new GameRun();
        int screen = ModuleCatalog.kModuleTypeIdTouchScreen;
        int pad = ModuleCatalog.kModuleTypeIdTouchPad;
        // Encodes pointer index 1 in the action bits: 1 << 8 is 0x100, which lies inside the
        // 0xff00 index mask.
        int second = MotionEvent.ACTION_POINTER_INDEX_MASK & (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        activity.onTouchEvent(event(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 10, 20));
        // A secondary pointer-down reports only pointer 1 at (30, 40), not pointer 0 again.
        activity.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | second, InputDevice.SOURCE_TOUCHSCREEN, 10, 20, 30, 40));
        // A move reports every pointer in the event, here pointers 0 and 1.
        activity.onTouchEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN, 11, 21, 31, 41));
        activity.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | second, InputDevice.SOURCE_TOUCHSCREEN, 11, 21, 31, 41));
        // A touch-pad source is reported with the touch-pad module id.
        activity.onTouchEvent(event(MotionEvent.ACTION_UP, InputDevice.SOURCE_TOUCHPAD, 12, 22));
        // A source that combines touchscreen and mouse is reported with the invalid module id.
        activity.onTouchEvent(event(MotionEvent.ACTION_CANCEL, InputDevice.SOURCE_TOUCHSCREEN | InputDevice.SOURCE_MOUSE, 1, 2));
        String down = "" + TouchSurfaceAndroid.NativeGetIdRawPointerDown();
        String move = "" + TouchSurfaceAndroid.NativeGetIdRawPointerMove();
        String up = "" + TouchSurfaceAndroid.NativeGetIdRawPointerUp();
        String cancel = "" + TouchSurfaceAndroid.NativeGetIdRawPointerCancel();
        assertEquals(Arrays.asList(
                pointer(down, screen, 0, "10.0", "20.0"),
                pointer(down, screen, 1, "30.0", "40.0"),
                pointer(move, screen, 0, "11.0", "21.0"),
                pointer(move, screen, 1, "31.0", "41.0"),
                pointer(up, screen, 1, "31.0", "41.0"),
                pointer(up, pad, 0, "12.0", "22.0"),
                pointer(cancel, ModuleCatalog.kModuleTypeIdInvalid, 0, "1.0", "2.0")), run.lines());
    }

    @Test
    public void theRendererPassesSurfaceAndFramesAndInstallsItsHandlerOnce() throws Exception
    {
        final AndroidRenderer renderer = GameRun.launch().get().mGLView.mRenderer;
        GameRun run = new GameRun();
        final Thread.UncaughtExceptionHandler[] handlers = new Thread.UncaughtExceptionHandler[2];
        // The handler is installed on whichever thread calls onSurfaceCreated, so a separate
        // thread plays the GL thread and the test reads the handler there.
        Thread glThread = new Thread(() -> {
            renderer.onSurfaceCreated(null, null);
            handlers[0] = Thread.currentThread().getUncaughtExceptionHandler();
            // The surface size is passed through as given, 720 by 1280.
            renderer.onSurfaceChanged(null, 720, 1280);
            renderer.onDrawFrame(null);
            // A second onSurfaceCreated keeps the first handler instead of installing a new one.
            renderer.onSurfaceCreated(null, null);
            handlers[1] = Thread.currentThread().getUncaughtExceptionHandler();
        });
        glThread.start();
        glThread.join();
        assertTrue(handlers[0] instanceof AndroidRenderer.GLExceptionHandler);
        assertSame(handlers[0], handlers[1]);
        assertEquals(Arrays.asList("AndroidRenderer.NativeOnSurfaceCreated()", "AndroidRenderer.NativeOnSurfaceChanged(720, 1280)",
                "AndroidRenderer.NativeOnDrawFrame()", "AndroidRenderer.NativeOnSurfaceCreated()"), run.lines());
    }
}
