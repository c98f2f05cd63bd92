/*
 * Connects a Unity scene to the speech recognizer: the static underscore methods are the entry
 * points, and each one forwards to the RecognizerManager singleton. Recognizer events come back
 * through _DispatchMessage as UnitySendMessage calls to the object named in _Init. _Init should
 * come before _Create, because messages sent before a target name is set are only logged. _Create
 * installs the event listeners and starts setup; when the microphone permission is missing, setup
 * resumes from onRequestPermissionsResult on this activity. In demo mode the listeners also switch
 * searches; otherwise the wake phrase stops listening and Unity is sent _OnWakeup.
 */
package edu.cmu.pocketsphinx.Plugin;

import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

public class AndroidPlugin extends UnityPlayerNativeActivity
{
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;

    private static final String LOG_TAG = "_Sphinx";

    private static final String FUNC_LOG = "_OnLog";

    /**
     * Name of the Unity object that receives every message; it stays null until _Init, and while
     * null _DispatchMessage only writes to the log.
     */
    private static String sendObjName = null;
    /**
     * Selects the flow used by the partial, end-of-speech and timeout listeners: demo search
     * switching when true, wake-up reporting when false.
     */
    private static boolean IsDemoPackage = true;

    public static boolean _Init(String name){
       sendObjName = name;
       // Confirms the link by sending an _OnLog message to the object just named.
       _DispatchMessage(FUNC_LOG, "_Init is success!!");
       return true;
    }

    /**
     * szFunc is the method name invoked on the receiving object, such as "_OnWakeup", and msg is
     * its single string argument.
     */
    public static void _DispatchMessage(String szFunc, String msg)
    {
        Log.i(LOG_TAG, "_DispatchMessage->" +szFunc+"("+msg+")");

        if(null != sendObjName)
            UnityPlayer.UnitySendMessage(sendObjName, szFunc, msg);
    }

    /**
     * Returns false when RECORD_AUDIO is not yet granted, and recognizer setup then resumes from
     * onRequestPermissionsResult. The listeners below are installed first either way.
     */
    public static boolean _Create(boolean isDemoTest){
        // The listeners read it each time an event fires, so changing it later changes their
        // behaviour.
        IsDemoPackage = isDemoTest;
            // etc. CallBack.
            RecognizerManager.Instance().callbackDoInBackground = new RecognizerManager.OnCallbackStringListener() {
                @Override
                public void onCallback(String text) {
                    // Receives the local asset directory path while setup is still running on the
                    // background thread.
                    _DispatchMessage("_DoInBackground", text);
                }
            };

            RecognizerManager.Instance().callbackOnPostExecute = new RecognizerManager.OnCallbackStringListener() {
                @Override
                public void onCallback(String text) {
                    // Sent once setup succeeds, carrying KWS_SEARCH, the search that setup has
                    // just started.
                    _DispatchMessage("_OnPostExecute", text);
                }
            };

            // Every start and stop of listening reaches Unity with the search name, including the
            // ones that happen inside _SwitchSearch.
            RecognizerManager.Instance().callbackOnStartListening = new RecognizerManager.OnCallbackStringListener() {
                @Override
                public void onCallback(String text) {
                    _DispatchMessage("_OnStartListening", text);
                }
            };

            RecognizerManager.Instance().callbackOnStopListening = new RecognizerManager.OnCallbackStringListener() {
                @Override
                public void onCallback(String text) {
                    _DispatchMessage("_OnStopLisnening", text);
                }
            };

            RecognizerManager.Instance().callbackOnPartial = new RecognizerManager.OnCallbackStringListener() {
                @Override
                public void onCallback(String text) {

                    // Debugging and sample set.
                    if(IsDemoPackage)
                    {
                        // Demo flow: the wake phrase heard in the wakeup search opens the menu
                        // grammar. In the menu, a partial equal to a search name, for example
                        // "digits", switches to that search.
                        switch (RecognizerManager.Instance().recognizer.getSearchName()){
                            case RecognizerManager.KWS_SEARCH:
                                if (text.equals(RecognizerManager.KEYPHRASE))
                                    _SwitchSearch(RecognizerManager.MENU_SEARCH);
                                break;

                            case RecognizerManager.MENU_SEARCH:
                                if (text.equals(RecognizerManager.BODY_SEARCH))
                                    _SwitchSearch(RecognizerManager.BODY_SEARCH);
                                else if (text.equals(RecognizerManager.DIGITS_SEARCH))
                                    _SwitchSearch(RecognizerManager.DIGITS_SEARCH);
                                else if (text.equals(RecognizerManager.PHONE_SEARCH))
                                    _SwitchSearch(RecognizerManager.PHONE_SEARCH);
                                else if (text.equals(RecognizerManager.FORECAST_SEARCH))
                                    _SwitchSearch(RecognizerManager.FORECAST_SEARCH);
                                else if (text.equals(RecognizerManager.GREET_SEARCH))
                                    _SwitchSearch(RecognizerManager.GREET_SEARCH);
                                break;

                            default:
                                break;
                        }
                    } else {
                        // Wake-up flow: only the wake phrase matters. Listening stops and Unity
                        // gets _OnWakeup, which leaves Unity to start the next search.
                        switch (RecognizerManager.Instance().recognizer.getSearchName()){
                            case RecognizerManager.KWS_SEARCH:
                                if (text.equals(RecognizerManager.KEYPHRASE))
                                {
                                    RecognizerManager.Instance().stopListening();
                                    _DispatchMessage("_OnWakeup", text);
                                }
                                break;

                            default:
                                break;
                        }
                    }

                    // This is sent after any switch or stop, so Unity sees the stop and start
                    // messages or _OnWakeup before the partial text that caused them.
                    _DispatchMessage("_OnHypothsisPartialResult", text);
                }
            };

            RecognizerManager.Instance().callbackOnResult = new RecognizerManager.OnCallbackStringListener(){
                @Override
                public void onCallback(String text) {

                    // The final hypothesis text is passed on unchanged; results with no hypothesis
                    // never arrive here.
                    _DispatchMessage("_OnHypothsisResult", text);
                }
            };

            RecognizerManager.Instance().callbackOnBeginningOfSpeech = new RecognizerManager.OnCallbackListener(){
                @Override
                public void onCallback() {
                    // Sent with an empty string because this event carries no data.
                    _DispatchMessage("_OnBeginningOfSpeech", "");
                }
            };

            RecognizerManager.Instance().callbackOnEndOfSpeech = new RecognizerManager.OnCallbackListener() {
                @Override
                public void onCallback() {
                    _DispatchMessage("_OnEndOfSpeech", "");
                    // Debugging and sample set.
                    if(IsDemoPackage) {
                        // After an utterance in any other search, listening returns to keyword
                        // spotting; in the wakeup search nothing is restarted.
                        if(!RecognizerManager.Instance().recognizer.getSearchName().equals(RecognizerManager.KWS_SEARCH))
                            _SwitchSearch(RecognizerManager.KWS_SEARCH);
                    }
                }
            };

            RecognizerManager.Instance().callbackOnTimeOut = new RecognizerManager.OnCallbackListener() {
                @Override
                public void onCallback() {
                    _DispatchMessage("_OnTimeout", "");
                    // Debugging and sample set.
                    if(IsDemoPackage) {
                        // Unlike end of speech, a timeout switches even when the wakeup search is
                        // already active, which restarts it.
                        _SwitchSearch(RecognizerManager.KWS_SEARCH);
                    }
                }
            };
        // Returns false when permission was only just requested. Returns true once asynchronous
        // setup has been launched, which is before it has finished.
        return RecognizerManager.Instance().Create();
    }

    public static void _ToastShow(String msg)
    {
        Toast.makeText(UnityPlayer.currentActivity.getBaseContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean _StartListening(String searchGram)
    {
        Log.d("", "_StartListening");
        return RecognizerManager.Instance().startListening(searchGram);
    }

    public static boolean _StartListening(String searchGram, int timeout)
    {
        // The timeout is passed straight to the recognizer; switchSearch uses 10000 with this
        // overload.
        return RecognizerManager.Instance().startListening(searchGram, timeout);
    }

    public static void _StopListening()
    {
        RecognizerManager.Instance().stopListening();
    }

    public static void _SwitchSearch(String searchName){
        RecognizerManager.Instance().switchSearch(searchName);
    }

    public static String _CurrentSearchName()
    {
        // Needs setup to have completed, because recognizer is only assigned in setupRecognizer.
        return RecognizerManager.Instance().recognizer.getSearchName();
    }

    /*
	 * Java callback
	 */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        Log.i(LOG_TAG, "onRequestPermissionsResult "+permissions.toString());
        switch (requestCode) {
            // Request code 0 is reported to a Unity object named UniAndroidPermission as OnPermit
            // or NotPermit; only the first entry of grantResults is checked.
            case 0: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    UnityPlayer.UnitySendMessage("UniAndroidPermission", "OnPermit", "");
                }
                else {
                    UnityPlayer.UnitySendMessage("UniAndroidPermission", "NotPermit", "");
                }
                break;
            }
            // Code 1 is the one RecognizerManager.Create passes. A grant resumes the setup that
            // Create skipped, and a denial closes the activity.
            case PermissionManager.PERMISSIONS_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    RecognizerManager.Instance().runRecognizerSetup();
                }
                else {
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The recognizer is cancelled and shut down after the activity itself is destroyed.
        RecognizerManager.Instance().Destroy();
    }
}
