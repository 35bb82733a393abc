package com.iflytek.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.iflytek.cloud.localization.LocalizedStrings;
import com.iflytek.cloud.params.SpeechParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The speech helpers' parameter map and localized texts. */
@RunWith(RobolectricTestRunner.class)
public class SpeechHelpersTest {

    @Test
    public void paramsParseRenameAndLabelsFallBack() {
        // "bad" has no '=' and "=x" has no key; the pair renames asr_ptt to ptt.
        SpeechParams p = new SpeechParams("engine_type=local,rate=16000,vad=1,bad,=x,asr_ptt=no", new String[][]{{"asr_ptt", "ptt"}});
        assertEquals(16000, p.getInt("rate", 8000));
        // A value that is not a number gives the default.
        assertEquals(8000, p.getInt("engine_type", 8000));
        assertTrue(p.getBoolean("vad", false));
        assertTrue(p.getBoolean("ptt_missing", true));
        assertNull(p.get("asr_ptt"));
        assertEquals("no", p.get("ptt"));
        assertFalse(p.containsKey("bad"));
        // Both the comma and the space become '|'.
        assertEquals("a|b|c", SpeechParams.escapeValue("a,b c"));

        assertEquals("网络连接超时", LocalizedStrings.getErrorMessage(2));
        // A code with no text of its own gives the generic message.
        assertEquals("发生未知错误", LocalizedStrings.getErrorMessage(999));
    }
}
