// Stand-in for pocketsphinx's speech recognizer: there is no decoder and no microphone here.
// hear(words) is what the user says; the current search decides what is recognized, and every
// event reaches the listeners on the main thread, as with the real recognizer.
package edu.cmu.pocketsphinx;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class SpeechRecognizer
{
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<RecognitionListener> listeners = new ArrayList<>();
    /** Search name to its keyphrase; null for a search that reports the words as heard. */
    private final Map<String, String> searches = new HashMap<>();
    private String searchName;
    private boolean listening;
    /** Counts each start and end of listening; events of an earlier one are dropped. */
    private int session;
    private Hypothesis heard;

    /**
     * Takes no configuration and opens no microphone, whereas pocketsphinx's constructor builds a
     * decoder from the setup's config and an AudioRecord.
     */
    SpeechRecognizer()
    {
    }

    public void addListener(RecognitionListener listener)
    {
        listeners.add(listener);
    }

    public void addKeyphraseSearch(String name, String phrase)
    {
        searches.put(name, phrase);
    }

    public void addGrammarSearch(String name, File file)
    {
        addFileSearch(name, file);
    }

    public void addNgramSearch(String name, File file)
    {
        addFileSearch(name, file);
    }

    public void addAllphoneSearch(String name, File file)
    {
        addFileSearch(name, file);
    }

    private void addFileSearch(String name, File file)
    {
        if (!file.isFile())
            throw new RuntimeException("Cannot open " + file);
        searches.put(name, null);
    }

    public boolean startListening(String name)
    {
        return startListening(name, -1);
    }

    /** With a timeout in milliseconds, listening ends then and onTimeout is reported. */
    public boolean startListening(String name, int timeout)
    {
        if (listening)
            return false;
        if (!searches.containsKey(name))
            throw new RuntimeException("No search named " + name);
        searchName = name;
        listening = true;
        heard = null;
        session++;
        if (timeout > 0)
            post(timeout, true, RecognitionListener::onTimeout);
        return true;
    }

    public String getSearchName()
    {
        return searchName;
    }

    /** Ends listening and reports what was heard since it began. */
    public boolean stop()
    {
        if (!listening)
            return false;
        end();
        final Hypothesis result = heard;
        mainHandler.post(() -> tell(listener -> listener.onResult(result)));
        return true;
    }

    public void cancel()
    {
        if (listening)
            end();
    }

    public void shutdown()
    {
        cancel();
        listeners.clear();
        searches.clear();
    }

    /** The microphone: the user says these words. Nothing happens when nobody listens. */
    public void hear(String words)
    {
        if (!listening)
            return;
        String phrase = searches.get(searchName);
        final Hypothesis hypothesis;
        // A keyphrase is recognized only as whole words in the words said; for example, "hello
        // pretty aden" matches in "oh hello pretty aden now". pocketsphinx instead scores audio
        // against the keyword threshold.
        if (phrase == null)
            hypothesis = new Hypothesis(words);
        else if ((" " + words + " ").contains(" " + phrase + " "))
            hypothesis = new Hypothesis(phrase);
        else
            hypothesis = null;
        post(0, false, RecognitionListener::onBeginningOfSpeech);
        if (hypothesis != null) {
            heard = hypothesis;
            post(0, false, listener -> listener.onPartialResult(hypothesis));
        }
        post(0, false, RecognitionListener::onEndOfSpeech);
    }

    private void end()
    {
        listening = false;
        session++;
    }

    /**
     * Delivers the event unless listening has started or ended again since it was posted; with
     * ends, the event ends listening.
     */
    private void post(long delayMillis, final boolean ends, final Consumer<RecognitionListener> event)
    {
        final int posted = session;
        mainHandler.postDelayed(() -> {
            if (posted != session)
                return;
            if (ends)
                end();
            tell(event);
        }, delayMillis);
    }

    private void tell(Consumer<RecognitionListener> event)
    {
        for (RecognitionListener listener : new ArrayList<>(listeners))
            event.accept(listener);
    }
}
