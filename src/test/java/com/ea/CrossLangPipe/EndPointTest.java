/*
 * Checks both message endpoints: outgoing calls reach the engine, and incoming messages reach Java
 * listeners. Each test launches the game first, which empties JavaCppEndPoint's listener list, and
 * then creates a GameRun so that lines() returns only the engine lines this test produced.
 * Listeners are offered a message in registration order, and the first one that returns true ends
 * the delivery.
 */
package com.ea.CrossLangPipe;

import static org.junit.Assert.*;

import com.ea.blast.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EndPointTest
{
    @Test
    public void messagesGoToTheEngineAndToListenersInOrderUntilOneTakesThem()
    {
        GameRun.launch();
        // Created after launch so that engine lines written during startup are skipped.
        GameRun run = new GameRun();
        // Send returns true and forwards the text unchanged to the engine's ToCppJavaEndPoint.
        assertTrue(JavaCppEndPoint.Send("{\"a\":1}"));
        assertEquals(Arrays.asList("JavaCppEndPoint.ToCppJavaEndPoint({\"a\":1})"), run.lines());

        final List<String> calls = new ArrayList<String>();
        // ArrayList.add returns true, so each listener records the call first. First always
        // declines, second accepts only "mine", and third accepts everything.
        IJavaCppEndPointListener first = msg -> calls.add("first " + msg) && false;
        IJavaCppEndPointListener second = msg -> calls.add("second " + msg) && msg.equals("mine");
        IJavaCppEndPointListener third = msg -> calls.add("third " + msg);
        // With no listeners registered, Receive reports false.
        assertFalse(JavaCppEndPoint.Receive("before"));
        JavaCppEndPoint.AddListener(first);
        JavaCppEndPoint.AddListener(second);
        JavaCppEndPoint.AddListener(third);
        // First declines and second accepts, so third is never offered "mine"; the missing "third
        // mine" entry in calls proves that delivery stopped.
        assertTrue(JavaCppEndPoint.Receive("mine"));
        JavaCppEndPoint.RemoveListener(third);
        // Once third is removed, both remaining listeners decline "other", so the result is false.
        assertFalse(JavaCppEndPoint.Receive("other"));
        JavaCppEndPoint.RemoveListener(first);
        JavaCppEndPoint.RemoveListener(second);
        assertEquals(Arrays.asList("first mine", "second mine", "first other", "second other"), calls);
    }

    @Test
    public void pushMessagingCallsReachTheEngineAndItsListener()
    {
        GameRun.launch();
        GameRun run = new GameRun();
        assertTrue(C2DMJavaCppEndPoint.InitC2DMJNI());
        assertTrue(C2DMJavaCppEndPoint.OnRegisterJNI("reg-1"));
        assertTrue(C2DMJavaCppEndPoint.OnMessagePartsCountJNI(1));
        assertTrue(C2DMJavaCppEndPoint.OnMessagePartJNI("key", "value"));
        assertTrue(C2DMJavaCppEndPoint.OnErrorJNI("SERVICE_NOT_AVAILABLE"));
        assertTrue(C2DMJavaCppEndPoint.SendPackageDetails("details", "1.0"));
        assertTrue(C2DMJavaCppEndPoint.OnUnRegisterJNI());
        assertTrue(C2DMJavaCppEndPoint.ShutdownC2DMJNI());
        // Each Java call is forwarded once and in call order; SendPackageDetails arrives at the
        // engine as SetEASPConfiguration with the same two arguments.
        assertEquals(Arrays.asList("C2DMJavaCppEndPoint.initC2DMJNI()", "C2DMJavaCppEndPoint.onRegisterJNI(reg-1)",
                "C2DMJavaCppEndPoint.onMessagePartsCountJNI(1)", "C2DMJavaCppEndPoint.onMessagePartJNI(key, value)",
                "C2DMJavaCppEndPoint.onErrorJNI(SERVICE_NOT_AVAILABLE)", "C2DMJavaCppEndPoint.SetEASPConfiguration(details, 1.0)",
                "C2DMJavaCppEndPoint.onUnRegisterJNI()", "C2DMJavaCppEndPoint.shutdownC2DMJNI()"), run.lines());

        // The push endpoint holds a single listener: with null, Receive is false, and otherwise
        // Receive returns the listener's own answer.
        C2DMJavaCppEndPoint.SetListener(null);
        assertFalse(C2DMJavaCppEndPoint.Receive("push"));
        C2DMJavaCppEndPoint.SetListener(msg -> msg.equals("push"));
        assertTrue(C2DMJavaCppEndPoint.Receive("push"));
        assertFalse(C2DMJavaCppEndPoint.Receive("other"));
        // Clears the listener so that later tests do not get it.
        C2DMJavaCppEndPoint.SetListener(null);
    }
}
