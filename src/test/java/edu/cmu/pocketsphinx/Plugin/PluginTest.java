/*
 * Runs AndroidPlugin's static entry points inside a Robolectric activity and checks, as ordered
 * lists of "object.method(message)" strings, what reached Unity. The Start instance does the
 * launching, the speaking to the stub recognizer, the permission answers and the looper advances.
 * Before each test, the recognizer and the target object are cleared by reflection and the
 * activity is relaunched. ready() is the usual start: it grants the microphone, calls _Init with
 * "R" and then _Create. Each received() call returns only the messages since the previous one, so
 * assertReceived and ready consume what they check.
 */
package edu.cmu.pocketsphinx.Plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The plug-in as a Unity game uses it: static calls in, UnitySendMessage out. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest
{
    /**
     * A new Start per test, since JUnit builds a new test instance for each method, so its message
     * cursor begins at zero.
     */
    private final Start app = new Start();

    @Before
    public void launch() throws Exception
    {
        // The recognizer and the target object are process-wide; each test starts without them.
        for (Field field : Arrays.asList(RecognizerManager.class.getDeclaredField("_instance"),
                AndroidPlugin.class.getDeclaredField("sendObjName"))) {
            // Both fields are private statics: setAccessible opens them, and the null target only
            // works because they are static.
            field.setAccessible(true);
            field.set(null, null);
        }
        app.launch();
    }

    /** The game's usual start, with the microphone granted; returns what Unity received. */
    private List<String> ready(boolean demo)
    {
        // The grant must come before _Create, or _Create opens the permission dialog and returns
        // false, as the third test shows.
        shadowOf(app.controller.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AndroidPlugin._Init("R");
        assertTrue(AndroidPlugin._Create(demo));
        // Runs the posted setup and listener events so that their messages are in the log before
        // received() reads it.
        app.settle();
        return app.received();
    }

    private void assertReceived(String... messages)
    {
        assertEquals(Arrays.asList(messages), app.received());
    }

    @Test
    public void eventsReachTheObjectNamedInInit()
    {
        // Before _Init there is no target object, so nothing reaches Unity and the call is only
        // logged under "_Sphinx".
        AndroidPlugin._DispatchMessage("_OnLog", "early");
        assertReceived();
        assertEquals("_DispatchMessage->_OnLog(early)", ShadowLog.getLogsForTag("_Sphinx").get(0).msg);

        assertTrue(AndroidPlugin._Init("R"));
        AndroidPlugin._DispatchMessage("_OnLog", "late");
        assertReceived("R._OnLog(_Init is success!!)", "R._OnLog(late)");
    }

    @Test
    public void createWithTheMicrophoneSetsUpAndListensAtWakeup()
    {
        // This is the Assets stub's target folder, external files plus "sync", and the
        // _DoInBackground message carries it.
        File synced = new File(app.controller.get().getExternalFilesDir(null), "sync");
        assertEquals(Arrays.asList("R._OnLog(_Init is success!!)", "R._DoInBackground(" + synced + ")",
                "R._OnStopLisnening(null)", "R._OnStartListening(wakeup)", "R._OnPostExecute(wakeup)"), ready(true));
        assertEquals("wakeup", AndroidPlugin._CurrentSearchName());
    }

    @Test
    public void createAsksForTheMicrophoneAndSetsUpOnceAllowed()
    {
        AndroidPlugin._Init("R");
        // Without the grant, _Create returns false and asks for RECORD_AUDIO with request code 1,
        // and no setup message follows.
        assertFalse(AndroidPlugin._Create(true));
        ShadowActivity.PermissionsRequest request = shadowOf(app.controller.get()).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        assertReceived("R._OnLog(_Init is success!!)");

        app.answer(true);
        List<String> received = app.received();
        assertEquals("R._OnPostExecute(wakeup)", received.get(received.size() - 1));
        assertFalse(app.controller.get().isFinishing());
    }

    @Test
    public void aRefusedOrInterruptedMicrophoneRequestClosesTheActivity()
    {
        // No _Init here, and a denial of request code 1 finishes the activity.
        AndroidPlugin._Create(true);
        app.answer(false);
        assertTrue(app.controller.get().isFinishing());

        shadowOf(app.controller.get()).resetIsFinishing();
        // The empty arrays are the cancelled request that Android delivers when the dialog is
        // interrupted, and this also finishes the activity without building a recognizer.
        app.controller.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(app.controller.get().isFinishing());
        assertNull(RecognizerManager.Instance().recognizer);
    }

    @Test
    public void requestCodeZeroTellsUniAndroidPermission()
    {
        // Request code 0 reports to the UniAndroidPermission object: NotPermit for the denial,
        // OnPermit for the grant, NotPermit for the empty result. Unlike code 1, it leaves the
        // activity open.
        PermissionManager.requestPermission(Manifest.permission.CAMERA, 0);
        app.answer(false);
        PermissionManager.requestPermission(Manifest.permission.CAMERA, 0);
        app.answer(true);
        app.controller.get().onRequestPermissionsResult(0, new String[0], new int[0]);
        assertReceived("UniAndroidPermission.NotPermit()", "UniAndroidPermission.OnPermit()",
                "UniAndroidPermission.NotPermit()");
        assertTrue(PermissionManager.hasPermission(Manifest.permission.CAMERA));
        assertFalse(app.controller.get().isFinishing());
    }

    @Test
    public void demoWakesToTheMenuAndSwitchesToTheSearchNamed()
    {
        ready(true);
        // The words lack the keyphrase, so the stub reports only the speech start and end.
        app.say("hello there");
        assertReceived("R._OnBeginningOfSpeech()", "R._OnEndOfSpeech()");
        assertEquals("wakeup", AndroidPlugin._CurrentSearchName());

        // The stub sends onResult only from stop(), so the _OnHypothsisResult shows that wakeup
        // was stopped. Stopping moves the stub to a new session, which drops the already posted
        // onEndOfSpeech, so none appears.
        app.say("hello pretty aden");
        assertReceived("R._OnBeginningOfSpeech()", "R._OnStopLisnening(wakeup)", "R._OnStartListening(menu)",
                "R._OnHypothsisPartialResult(hello pretty aden)", "R._OnHypothsisResult(hello pretty aden)");
        app.say("digits");
        assertEquals("digits", AndroidPlugin._CurrentSearchName());
        app.received();

        // End of speech goes back to wakeup.
        app.say("one two three");
        // digits is a file search, so the stub reports the words as heard. The result comes last
        // because stop() posts it behind the restart.
        assertReceived("R._OnBeginningOfSpeech()", "R._OnHypothsisPartialResult(one two three)",
                "R._OnEndOfSpeech()", "R._OnStopLisnening(digits)", "R._OnStartListening(wakeup)",
                "R._OnHypothsisResult(one two three)");

        for (String search : new String[]{"body", "phones", "forecast", "greet"}) {
            app.say("hello pretty aden");
            app.say(search);
            assertEquals(search, AndroidPlugin._CurrentSearchName());
            app.received();
            // A timeout goes back to wakeup too.
            app.pass(10000);
            // pass(10000) fires the timeout only if the search was started with one of at most 10
            // s. The stub's timeout ends listening itself, so any later stop() returns false and
            // posts no result.
            assertReceived("R._OnTimeout()", "R._OnStopLisnening(" + search + ")", "R._OnStartListening(wakeup)");
        }
    }

    @Test
    public void withoutTheDemoTheKeyphraseOnlyWakesUnity()
    {
        ready(false);
        app.say("hello pretty aden");
        assertReceived("R._OnBeginningOfSpeech()", "R._OnStopLisnening(wakeup)", "R._OnWakeup(hello pretty aden)",
                "R._OnHypothsisPartialResult(hello pretty aden)", "R._OnHypothsisResult(hello pretty aden)");
        // Nobody is listening after the wakeup, so the stub's hear() drops these words.
        app.say("digits");
        assertReceived();

        AndroidPlugin._StartListening("menu");
        app.say("digits");
        // menu was started with no timeout, so a minute passes with no _OnTimeout and no search
        // switch.
        app.pass(60000);
        assertReceived("R._OnStartListening(menu)", "R._OnBeginningOfSpeech()",
                "R._OnHypothsisPartialResult(digits)", "R._OnEndOfSpeech()");
        assertEquals("menu", AndroidPlugin._CurrentSearchName());
    }

    @Test
    public void unityStartsStopsAndSwitchesListening()
    {
        ready(false);
        // Wakeup is still listening, so the stub refuses the start and this returns false.
        // _OnStartListening(menu) is still expected, and the next stop reports wakeup.
        assertFalse(AndroidPlugin._StartListening("menu"));
        // The stub posts onResult with a null hypothesis here, and the expected list holds no
        // _OnHypothsisResult for it.
        AndroidPlugin._StopListening();
        assertTrue(AndroidPlugin._StartListening("digits", 5000));
        app.say("four");
        // The clock moves exactly the 5000 ms, so the timeout posted at the start is due and
        // fires.
        app.pass(5000);
        assertReceived("R._OnStartListening(menu)", "R._OnStopLisnening(wakeup)", "R._OnStartListening(digits)",
                "R._OnBeginningOfSpeech()", "R._OnHypothsisPartialResult(four)", "R._OnEndOfSpeech()",
                "R._OnTimeout()");

        assertTrue(AndroidPlugin._StartListening("greet"));
        AndroidPlugin._SwitchSearch("body");
        app.say("raise left hand");
        AndroidPlugin._StopListening();
        app.settle();
        assertReceived("R._OnStartListening(greet)", "R._OnStopLisnening(greet)", "R._OnStartListening(body)",
                "R._OnBeginningOfSpeech()", "R._OnHypothsisPartialResult(raise left hand)", "R._OnEndOfSpeech()",
                "R._OnStopLisnening(body)", "R._OnHypothsisResult(raise left hand)");
        // The stub keeps the search name after stopping.
        assertEquals("body", AndroidPlugin._CurrentSearchName());
    }

    @Test
    public void toastShowsTheMessage()
    {
        AndroidPlugin._ToastShow("hello");
        app.settle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyReleasesTheRecognizer()
    {
        ready(true);
        app.controller.pause().stop().destroy();
        app.say("hello pretty aden");
        assertReceived();
    }

    @Test
    public void aFailedSetupIsLoggedAndNeverReported() throws Exception
    {
        // A file where the synced folder goes makes the copy fail.
        assertTrue(new File(app.controller.get().getExternalFilesDir(null), "sync").createNewFile());
        // With a plain file at sync, the Assets stub's copy throws IOException, so nothing follows
        // the _Init message.
        assertEquals(Arrays.asList("R._OnLog(_Init is success!!)"), ready(true));
        assertTrue(ShadowLog.getLogsForTag("_Sphinx").stream().anyMatch(log -> log.msg.startsWith("Failed to init recognizer")));
    }
}
