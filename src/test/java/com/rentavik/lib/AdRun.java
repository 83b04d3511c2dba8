package com.rentavik.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ea.CrossLangPipe.JavaCppEndPoint;
import com.ea.blast.GameRun;
import com.ea.game.pogogames_row.GameActivity;
import com.ea.pogo.PogoUI.RentavikAdController;
import com.rentavik.lib.ui.IRentavikAdListener;
import com.rentavik.lib.ui.RentavikView;

import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Runs the game with its ad controller against the ad server stand-in, as the core drives it. */
public class AdRun
{
    /**
     * Created before launch so its lines include the startup calls.
     */
    public final GameRun engine = new GameRun();
    /**
     * Field initialisers run in order, and each later one reads from the one above.
     */
    public final ActivityController<GameActivity> app = GameRun.launch();
    public final GameActivity activity = app.get();
    public final RentavikAdController controller = field(activity, "mAdController");
    public final RentavikView banner = field(controller, "mBanner");
    public final RentavikView interstitial = field(controller, "mInterstitial");

    /** A full screen ad of an earlier test never closed: the next may show. */
    public AdRun()
    {
        try
        {
            // These static flags outlive a test. Both are cleared here, and a missing class or
            // field fails the test.
            String rentavik = "com.rentavik.lib.component.networkcomponent.rentavik.";
            for (String[] flag : new String[][] {{"ScriptFullscreen", "sIsShowing"}, {"VideoFullscreen", "sIsShowingVideoNow"}})
            {
                Field field = Class.forName(rentavik + flag[0]).getDeclaredField(flag[1]);
                field.setAccessible(true);
                field.setBoolean(null, false);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name)
    {
        try
        {
            // Only fields declared on the runtime class itself are found, not inherited ones.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // Unchecked: a wrong T surfaces as a ClassCastException where the caller uses the
            // value.
            return (T) field.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, its clock 10 ms a step, until the condition holds; 20 s at most. */
    public static void until(BooleanSupplier condition)
    {
        // 2000 steps of 10 ms give 20 s of looper time. Each step also sleeps 10 ms so worker
        // threads progress. The condition is checked after each idle.
        for (int i = 0; i < 2000; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (condition.getAsBoolean())
            {
                return;
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** A command from the game's core; answers whether it was taken. */
    public boolean core(String json)
    {
        // Tests write JSON with single quotes; every single quote, even inside a value, becomes a
        // double quote.
        boolean taken = JavaCppEndPoint.Receive(json.replace('\'', '"'));
        // Runs what the command posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return taken;
    }

    /** The replies sent to the core since the last look. */
    public List<String> replies()
    {
        List<String> replies = new CopyOnWriteArrayList<String>();
        for (String line : engine.lines())
        {
            if (line.startsWith("JavaCppEndPoint.ToCppJavaEndPoint("))
            {
                // 34 is the length of "JavaCppEndPoint.ToCppJavaEndPoint(". The closing
                // parenthesis is dropped and quotes are turned back to single so expectations
                // match.
                replies.add(line.substring(34, line.length() - 1).replace('"', '\''));
            }
        }
        return replies;
    }

    /** What the ad server stand-in has been asked, one request a line. */
    public static String serverRequests()
    {
        // Needs the local server on port 8642; any failure to reach it fails the test.
        try (InputStream in = new URL("http://127.0.0.1:8642/requests").openStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** Puts a listener on the view that records each call as "name(arguments)". */
    public static List<String> record(RentavikView view)
    {
        final List<String> calls = new CopyOnWriteArrayList<String>();
        view.setRentavikAdListener((IRentavikAdListener) Proxy.newProxyInstance(AdRun.class.getClassLoader(),
                new Class<?>[] {IRentavikAdListener.class}, (proxy, method, args) -> {
                    // viewDidChangeSize is left out so positions and counts cover only load,
                    // request and click events.
                    if (!method.getName().equals("viewDidChangeSize"))
                    {
                        String text = args == null ? "" : Arrays.toString(args);
                        // Arrays.toString gives "[a, b]", and the brackets are stripped, e.g.
                        // "didLoad(banner, true)". No-argument calls get a null args and record as
                        // "name()".
                        calls.add(method.getName() + "(" + (text.isEmpty() ? "" : text.substring(1, text.length() - 1)) + ")");
                    }
                    return null;
                }));
        return calls;
    }
}
