/*
 * Owns one pocketsphinx SpeechRecognizer behind a lazily created singleton and relays its events
 * to optional listener fields that callers assign. Create checks the microphone permission; when
 * it is held, runRecognizerSetup builds the recognizer on a background thread and then starts the
 * wakeup search on the main thread. Every listener is null-checked before use, so events for unset
 * listeners are dropped. Methods that touch recognizer need setup to have finished, since the
 * field stays null until then.
 */
package edu.cmu.pocketsphinx.Plugin;

import android.Manifest;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;

public class RecognizerManager implements RecognitionListener
{
    /**
     * Wake phrase watched for by the wakeup search; AndroidPlugin compares partial hypotheses with
     * it verbatim.
     */
    public static final String KEYPHRASE = "hello pretty aden";
    public static final String KWS_SEARCH = "wakeup";
    public static final String MENU_SEARCH = "menu";
    public static final String FORECAST_SEARCH = "forecast";
    public static final String DIGITS_SEARCH = "digits";
    public static final String PHONE_SEARCH = "phones";
    public static final String BODY_SEARCH = "body";
    public static final String GREET_SEARCH = "greet";

    private static final String LOG_TAG = "_Sphinx";

    /**
     * Public so that AndroidPlugin can read the active search name; it is null until
     * setupRecognizer runs.
     */
    public SpeechRecognizer recognizer;

    public interface OnCallbackStringListener{
        void onCallback(String result);
    }

    public interface OnCallbackListener{
        void onCallback();
    }

    public OnCallbackStringListener callbackOnPostExecute;
    public OnCallbackStringListener callbackDoInBackground;
    public OnCallbackStringListener callbackOnPartial;
    public OnCallbackStringListener callbackOnResult;

    public OnCallbackListener callbackOnEndOfSpeech;
    public OnCallbackListener callbackOnTimeOut;
    public OnCallbackListener callbackOnBeginningOfSpeech;

    public OnCallbackStringListener callbackOnStartListening;
    public OnCallbackStringListener callbackOnStopListening;

    private static RecognizerManager _instance = null;
    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static RecognizerManager Instance()
    {
        if (null == _instance) {
            _instance = new RecognizerManager();
        }
        return _instance;
    }

    public boolean Create(){

        Log.i(LOG_TAG, "_Setup is started!!");

        // Without the permission, a request is sent and setup is deferred to the activity's
        // permission callback, which calls runRecognizerSetup.
        if (!PermissionManager.hasPermission(Manifest.permission.RECORD_AUDIO))
        {
            PermissionManager.requestPermission(Manifest.permission.RECORD_AUDIO,
                    PermissionManager.PERMISSIONS_REQUEST_RECORD_AUDIO);

            return false;
        }else {
            runRecognizerSetup();
        }

        return true;
    }

    public void switchSearch(String searchName){
        // Stopping first fires the stop listener with the old search name before the new search
        // starts.
        stopListening();

        Log.i(LOG_TAG, "switch : "+searchName);
        // The wakeup search listens with no time limit, while any other search gets 10000 ms
        // before the recognizer reports a timeout.
        if (searchName.equals(KWS_SEARCH))
            startListening(searchName);
        else
            startListening(searchName, 10000); // 10 seconds for usual commands
    }

    public void stopListening()
    {
        recognizer.stop();

        if(null != callbackOnStopListening)
            callbackOnStopListening.onCallback(recognizer.getSearchName());
    }

    public boolean startListening(String searchName)
    {
        // The start listener fires even when the recognizer returns false.
        boolean res = recognizer.startListening(searchName);

        if(null != callbackOnStartListening)
            callbackOnStartListening.onCallback(searchName);

        return res;
    }

    public boolean startListening(String searchName, int timeout){
        boolean res = recognizer.startListening(searchName, timeout);

        if(null != callbackOnStartListening)
            callbackOnStartListening.onCallback(searchName);

        return res;
    }

    public void runRecognizerSetup()
    {
        Log.i(LOG_TAG, "run RecognizerSetup");
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {

                Log.i(LOG_TAG, "do In Background");
                try {
                    // syncAssets yields the local directory holding the model files, and its path
                    // goes to callbackDoInBackground on this background thread.
                    Assets assets = new Assets(UnityPlayer.currentActivity);
                    File assetDir = assets.syncAssets();
                    if(null != callbackDoInBackground)
                        callbackDoInBackground.onCallback(assetDir.toString());
                    setupRecognizer(assetDir);
                } catch (IOException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception result) {
                Log.i(LOG_TAG, "on Post Execute");
                if (result != null) {
                    Log.i(LOG_TAG, "Failed to init recognizer "+result);
                } else {
                    // On success the wakeup search starts, firing the start listener, before
                    // callbackOnPostExecute is told the search name.
                    switchSearch(KWS_SEARCH);

                    if(null != callbackOnPostExecute)
                        callbackOnPostExecute.onCallback(KWS_SEARCH);
                }
            }
        }.execute();
    }

    public void Destroy(){

        // recognizer is null when setup never completed, and in that case Destroy does nothing.
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.shutdown();
        }

    }

    /**
     * Initialize recognizer.
     */
    private void setupRecognizer(File assetsDir) throws IOException {
        Log.i(LOG_TAG, "setup Recognizer : "+assetsDir.toString());
        // The recognizer can be configured to perform multiple searches
        // of different kind and switch between them

        recognizer = SpeechRecognizerSetup.defaultSetup()
                .setAcousticModel(new File(assetsDir, "en-us-ptm"))
                .setDictionary(new File(assetsDir, "cmudict-en-us.dict"))
                .setRawLogDir(assetsDir) // for debug set.
                .setKeywordThreshold(Float.MIN_VALUE)
                .setBoolean("-allphone_ci", true)
                .getRecognizer();
        // Registers this manager so that the RecognitionListener methods below receive the
        // recognizer's events.
        recognizer.addListener(this);

        Log.i(LOG_TAG, "addKeyphraseSearch : "+KEYPHRASE);
		/* In your application you might not need to add all those searches.
		  They are added here for demonstration. You can leave just one.
		 */

        // Create keyword-activation search.
        recognizer.addKeyphraseSearch(KWS_SEARCH, KEYPHRASE);

        // Create your custom grammar-based search
        recognizer.addKeyphraseSearch("_", "");
        // Each search is registered under the name constant that switchSearch and AndroidPlugin
        // later use to select it.
        File menuGrammar = new File(assetsDir, "menu.gram");
        recognizer.addGrammarSearch(MENU_SEARCH, menuGrammar);

        File bodyGrammar = new File(assetsDir, "body.gram");
        recognizer.addGrammarSearch(BODY_SEARCH, bodyGrammar);

        File greetGrammar = new File(assetsDir, "greet.gram");
        recognizer.addGrammarSearch(GREET_SEARCH, greetGrammar);

        File digitsGrammar = new File(assetsDir, "digits.gram");
        recognizer.addGrammarSearch(DIGITS_SEARCH, digitsGrammar);

        // Create language model search
        File languageModel = new File(assetsDir, "weather.dmp");
        recognizer.addNgramSearch(FORECAST_SEARCH, languageModel);

        // Create phonetic search
        recognizer.addAllphoneSearch(PHONE_SEARCH, new File(assetsDir, "en-phone.dmp"));

    }

    /**
     * * Recognition Callbacks
     * *
     **/
    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        // Partial results without a hypothesis are dropped before they reach the listener.
        if (hypothesis == null)
            return;

        Log.d(LOG_TAG, "onPartialResult : " + hypothesis.getHypstr());

        if(null != callbackOnPartial)
            callbackOnPartial.onCallback(hypothesis.getHypstr());
    }

    @Override
    public void onResult(Hypothesis hypothesis) {
        if (hypothesis != null)
        {
            if(null != callbackOnResult)
                callbackOnResult.onCallback(hypothesis.getHypstr());
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        if(null != callbackOnBeginningOfSpeech)
            callbackOnBeginningOfSpeech.onCallback();
    }

    @Override
    public void onEndOfSpeech() {
        if(null != callbackOnEndOfSpeech)
            callbackOnEndOfSpeech.onCallback();
    }

    @Override
    public void onError(Exception error) {
        // Errors are only logged; no listener is told about them.
        Log.i(LOG_TAG, "onError : "+error.getMessage());
    }

    @Override
    public void onTimeout() {
        if(null != callbackOnTimeOut)
            callbackOnTimeOut.onCallback();
    }

}
