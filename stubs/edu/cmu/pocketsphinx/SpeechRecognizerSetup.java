// Stand-in for pocketsphinx's recognizer setup (the decoder isn't here). It reads no model: it
// only checks that the acoustic model folder and the dictionary are there.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class SpeechRecognizerSetup
{
    private File acousticModel;
    private File dictionary;

    public static SpeechRecognizerSetup defaultSetup()
    {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File model)
    {
        acousticModel = model;
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File dictionary)
    {
        this.dictionary = dictionary;
        return this;
    }

    /**
     * This setter and the next two ignore their arguments, whereas pocketsphinx writes each into
     * the decoder's config.
     */
    public SpeechRecognizerSetup setRawLogDir(File dir)
    {
        return this;
    }

    public SpeechRecognizerSetup setKeywordThreshold(float threshold)
    {
        return this;
    }

    public SpeechRecognizerSetup setBoolean(String key, boolean value)
    {
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException
    {
        if (acousticModel == null || !acousticModel.isDirectory())
            throw new IOException("No acoustic model: " + acousticModel);
        if (dictionary == null || !dictionary.isFile())
            throw new IOException("No dictionary: " + dictionary);
        return new SpeechRecognizer();
    }
}
