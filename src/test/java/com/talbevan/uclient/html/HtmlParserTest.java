package com.talbevan.uclient.html;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class HtmlParserTest {

    /** What the parser feeds its handler for source, in order. */
    private static String parse(String source) {
        final StringBuilder log = new StringBuilder();
        HtmlParser parser = new HtmlParser(new HtmlHandler() {
            public void onText(String text) {
                log.append("text[").append(text).append("]");
            }

            public void onOpenTag(String tag, Map<String, String> attrs, String[] args) {
                // attribute tags are read by attrs, the others by their positional args
                log.append("open[").append(tag).append(attrs.isEmpty() ? Arrays.toString(args)
                        : new TreeMap<String, String>(attrs).toString()).append("]");
            }

            public void onCloseTag(String tag) {
                log.append("close[").append(tag).append("]");
            }
        });
        parser.parse(source);
        return log.toString();
    }

    @Test
    public void feedsTextTagsAttributesAndEntitiesInOrder() {
        assertEquals("text[a <b> &lt;]"
                + "open[font{color=ff0000, size=2}]text[x y]close[font]"
                + "open[br[]]open[g[1a, 2, c d, e]]text[end]",
                parse("a &lt;b&gt; &amp;lt;<font Color=\"ff0000\" size=\"2\">x&nbsp;y</font><br/><g 1a 2 \"c d\" e>end"));
    }

    /** A quote left open ends at its tag's end, as a quoted argument does. */
    @Test(timeout = 5000)
    public void unclosedQuotesEndAtTheTag() {
        assertEquals("open[font{color=ff0000}]text[red]", parse("<font color=\"ff0000>red"));
        assertEquals("open[font{color=a}]text[x]open[b{c=d}]", parse("<font color=\"a>x<b c=\"d\">"));
        assertEquals("open[g[\"a=b]]text[x]", parse("<g \"a=b>x"));
    }
}
