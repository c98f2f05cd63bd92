// Stand-in for pocketsphinx's recognizer events (the decoder isn't here): what a listener of the
// stand-in SpeechRecognizer is told, on the main thread.
package edu.cmu.pocketsphinx;

public interface RecognitionListener
{
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception error);

    void onTimeout();
}
