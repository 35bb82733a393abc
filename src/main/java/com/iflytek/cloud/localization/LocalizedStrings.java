/*
 * Resolves display strings by index for the current locale. All three methods share the static
 * locale field: US selects EnglishStrings, Traditional Chinese selects TraditionalChineseStrings,
 * and any other locale selects DefaultStrings. Out-of-range indexes never throw.
 */
package com.iflytek.cloud.localization;

import java.util.Locale;

/**
 * 多语言环境字符串
 */
public class LocalizedStrings {
    
    /**
     * Matching uses equals, so only the exact US and Traditional Chinese locale constants switch
     * tables. A plain "en" locale, and the initial CHINA value, both use DefaultStrings.
     */
    private static Locale locale = Locale.CHINA;
    
    public static String getLabel(int i) {
        String[] LABELS =  DefaultStrings.labels;
        if(locale.equals(Locale.US)) {
            LABELS = EnglishStrings.labels;
        } else if(locale.equals(Locale.TRADITIONAL_CHINESE)) {
            LABELS = TraditionalChineseStrings.labels;
        }
        
        String label = "";
        if (i >= 0 && i < LABELS.length) {
            label = LABELS[i];
        }
        return label;
    }
    
    public static String getErrorMessage(int errorCode) {
        String[] message = DefaultStrings.errorMessages;
        if (locale.equals(Locale.US)) {
            message = EnglishStrings.errorMessages;
        } else if(locale.equals(Locale.TRADITIONAL_CHINESE)) {
            message = TraditionalChineseStrings.errorMessages;
        }
        
        // Code 0, negative codes and codes past the table end all return title 1. In the English
        // table, codes -5 and 100 both give "Unexpected error".
        if (errorCode > 0 && errorCode < message.length) {
            return message[errorCode];           
        } else {
            return getErrorTitle(1);
        }
    }
    
    public static String getErrorTitle(int i) {
        String[] error =  DefaultStrings.errorTitles;
        if (locale.equals(Locale.US)){
            error = EnglishStrings.errorTitles;
        } else if(locale.equals(Locale.TRADITIONAL_CHINESE)) {
            error = TraditionalChineseStrings.errorTitles;
        }
        
        String title = "";
        if (i >= 0 && i < error.length) {
            title = error[i];
        }
        return title;
    }
}
