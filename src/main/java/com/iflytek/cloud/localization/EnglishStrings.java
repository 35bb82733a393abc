/*
 * Holds the English user-facing text as parallel string arrays whose positions act as lookup keys,
 * so reordering or inserting entries changes which text a caller receives. LocalizedStrings reads
 * labels, errorMessages and errorTitles from here when its locale equals Locale.US.
 */
package com.iflytek.cloud.localization;

/**
 * 英文环境字符串
 */
public class EnglishStrings {

    /**
     * Entries are reached by position: the first holds HTML anchor markup and the second repeats
     * only the link target. The last two are multi-line tips joined with newline characters, and
     * the final one omits the fourth tip.
     */
    public static String[] dialogTexts = {
        "Powered by <a href=\"http://docs.example/help.html\">ExampleVoice</a> ",
        "http://docs.example/help.html",
        "I know",
        "Details",
        "Cancel",
        "Done",
        "Settings",
        "More",
        "Restart",
        "Retry",
        "Replay",
        "Request result",
        "1.Please keep moderate speech\n" +
        "2.Away from mic about 10 centimeters\n" +
        "3.Please use it in a relative quiet environment\n" +
        "4.Severel words can be once",
        "1.Please keep moderate speech\n" +
        "2.Away from mic about 10 centimeters\n" +
        "3.Please use it in a relative quiet environment\n"
    };

    /**
     * Read by LocalizedStrings.getLabel, where an index outside 0 to 7 yields an empty string
     * instead of an exception.
     */
    public static String[] labels = {
        "Help",
        "Connecting server...",
        "Speak now",
        "Getting result...",
        "Getting audio...",
        "Error",
        "ExampleVoice TTS",
        "Uploading data"
    };

    /**
     * The index equals the error code, as the trailing comments mark. Slot 0 is a placeholder that
     * getErrorMessage never returns because it requires a code above 0. The trailing comma is
     * legal in a Java array initializer and adds no element, so the length is 43. For example,
     * code 11 gives "No speech detected", while code 43 falls back to errorTitles[1].
     */
    public static String[] errorMessages = {
        "",
        "Network failure",//1
        "Connect timeout",//2
        "Invalid network connection",//3
        "Permission denied",//4
        "Invalid result",//5
        "Connect to server failed",//6
        "Invalid parameter", //7
        "Unexpected error",//8
        "Recording failed",//9
        "No match", // 10
        "No speech detected",//11

        "Coding error", //12
        "Invalid text", // 13
        "Open file failed", // 14
        "Audioplayer error", // 15
        "Out of memory", // 16
        "Text overflow",//17
        "Login check failed", // 18
        "Network is busy", //19
        "Invalid data", // 20
        "Invalid grammar", //21

        "Local resource failed",//22
        
        "invalid user",//23
        "invalid password",//24
        "Permission denied VoiceApp",//25
        "Browser not installed",//26
        "engine busy,please wait",//27
        "engine init fail",//28
        "engine not installed",//29
        "local engine error",//30
        "script error",//31
        "invalid authorization",//32

        "No picture detected", //33
        "Picture no content", // 34
        "Silent or low volume", // 35
        "Noisy or short audio", // 36
        "Not paper data", // 37
        "Wrong paper content", // 38
        "Wrong audio format", // 39
        "Other data exception", // 40
        "Wrong paper format", // 41
        "Exist unlisted word", // 42
    };

    /**
     * Index 1 doubles as the fallback text for error codes that have no message entry.
     */
    public static String[] errorTitles = {
        "Error code",
        "Unexpected error"
    };
}
