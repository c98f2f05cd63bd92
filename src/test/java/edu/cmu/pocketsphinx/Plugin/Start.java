/*
 * Plays Unity against AndroidPlugin and serves as the harness for PluginTest. run() splits the
 * "steps" property (DEMO by default) on ';' and hands each step to step(). A step is a public
 * static plug-in method with comma-separated arguments, "allow" or "deny", "wait" with a number of
 * milliseconds, or "quit"; anything else is speech. Every step ends by settling the main looper,
 * and then the new Unity messages, any new toast and the finishing flag are printed. launch() must
 * come first, since it sets controller, which every other method uses.
 */
package edu.cmu.pocketsphinx.Plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays Unity's part, with Robolectric as the Android host: launches AndroidPlugin, then carries
 * out the steps given as -Dsteps="..." (separated by ';') and prints, after each, what Unity
 * received. Run by name only: mvn -q test -Dtest=Start -Dsteps="..."
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    /**
     * _Create true returns false because nothing has granted the microphone, so "allow" answers
     * its dialog.
     */
    static final String DEMO = "_Init SphinxReceiver;_Create true;allow;hello pretty aden;digits;one two three";

    ActivityController<AndroidPlugin> controller;
    /**
     * Number of Unity log lines already returned by received(), used as the start index of the
     * next batch.
     */
    private int messagesSeen;
    /**
     * Number of toasts already printed, so each toast is printed once.
     */
    private int toastsSeen;

    @Test
    public void run() throws Exception
    {
        launch();
        // An empty step, as between ";;", falls through to speech and says "".
        for (String step : System.getProperty("steps", DEMO).split(";")) {
            step = step.trim();
            System.out.println("> " + step);
            step(step);
            for (String message : received())
                System.out.println("  Unity: " + message);
            if (ShadowToast.shownToastCount() > toastsSeen) {
                toastsSeen = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("  finished: " + controller.get().isFinishing());
        }
    }

    /** Starts the app's activity as Android does; background setup runs when the app settles. */
    void launch()
    {
        // Runs AsyncTask background work inline on the calling thread instead of on a pool, so
        // setup finishes on a known schedule.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(AndroidPlugin.class).setup();
    }

    private void step(String step) throws Exception
    {
        // The name is split off at the first space and the rest is split on commas. For example,
        // "_StartListening digits,5000" gives arguments "digits" and "5000".
        String[] words = step.split(" ", 2);
        String[] args = words.length > 1 ? words[1].split(",") : new String[0];
        // A method matches by name and argument count, so "_Create" with no argument matches
        // nothing and is spoken as words.
        Method method = staticMethod(words[0], args.length);
        if (method != null) {
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                // Only int and boolean parameters are parsed, and every other parameter gets the
                // text as is.
                values[i] = type == int.class ? Integer.parseInt(args[i])
                        : type == boolean.class ? Boolean.parseBoolean(args[i]) : args[i];
            }
            try {
                Object returned = method.invoke(null, values);
                if (method.getReturnType() != void.class)
                    System.out.println("  returned: " + returned);
            } catch (InvocationTargetException e) {
                // A throw inside the plug-in is printed, and the run goes on.
                System.out.println("  threw: " + e.getCause());
            }
        } else if (step.equals("allow") || step.equals("deny")) {
            answer(step.equals("allow"));
        } else if (words[0].equals("wait")) {
            pass(Long.parseLong(words[1]));
        } else if (step.equals("quit")) {
            // The lifecycle is taken down through destroy, and the printed finishing flag reads
            // true.
            controller.get().finish();
            controller.pause().stop().destroy();
        } else {
            say(step);
        }
        settle();
    }

    /** A public static method of the plug-in, called by name as Unity does. */
    private static Method staticMethod(String name, int arity)
    {
        // AndroidPlugin's methods come first, so it wins over PermissionManager when a name and
        // arity match both.
        List<Method> methods = new ArrayList<>(Arrays.asList(AndroidPlugin.class.getMethods()));
        methods.addAll(Arrays.asList(PermissionManager.class.getMethods()));
        for (Method method : methods) {
            // The static check skips instance methods, such as those inherited from Activity.
            if (method.getName().equals(name) && method.getParameterCount() == arity
                    && Modifier.isStatic(method.getModifiers()))
                return method;
        }
        return null;
    }

    /** The user answers the permission dialog that the activity opened last, as Android delivers it. */
    void answer(boolean allow)
    {
        // The dialog intent is taken off the queue, so each dialog can be answered only once.
        ShadowActivity.IntentForResult dialog = shadowOf(controller.get()).getNextStartedActivityForResult();
        // Nothing is delivered and nothing is settled when no dialog is open.
        if (dialog == null) {
            System.out.println("  no permission dialog is open");
            return;
        }
        String[] names = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The grant goes in before delivery so that permission checks inside the callback already
        // see it, as PluginTest's hasPermission check needs.
        if (allow)
            shadowOf(controller.get().getApplication()).grantPermissions(names);
        // The names and results travel in the same extras that the activity reads to call
        // onRequestPermissionsResult with the original request code.
        shadowOf(controller.get()).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle();
    }

    /** The user says these words into the microphone, which only a set-up recognizer hears. */
    void say(String words)
    {
        // The recognizer is null before setup succeeds, so words said then reach nobody.
        if (RecognizerManager.Instance().recognizer != null)
            RecognizerManager.Instance().recognizer.hear(words);
        settle();
    }

    /** Lets this many milliseconds pass in silence. */
    void pass(long millis)
    {
        // Moves the looper clock forward and runs every task due by then, so delayed posts such as
        // the stub's timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void settle()
    {
        // Runs only tasks due now without moving the clock, so pending timeouts stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Unity received since the last call, each as object.method(message). */
    List<String> received()
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG))
            messages.add(item.msg);
        // A copy of the slice from messagesSeen on. For example, with 5 lines seen and 8 logged,
        // it returns 3 and messagesSeen becomes 8.
        List<String> news = new ArrayList<>(messages.subList(messagesSeen, messages.size()));
        messagesSeen = messages.size();
        return news;
    }
}
