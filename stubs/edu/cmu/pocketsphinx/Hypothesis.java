// Stand-in for pocketsphinx's hypothesis (the decoder isn't here): the words recognized.
package edu.cmu.pocketsphinx;

/**
 * pocketsphinx's Hypothesis also carries scores; this one holds only the text.
 */
public class Hypothesis
{
    private final String hypstr;

    Hypothesis(String hypstr)
    {
        this.hypstr = hypstr;
    }

    public String getHypstr()
    {
        return hypstr;
    }
}
