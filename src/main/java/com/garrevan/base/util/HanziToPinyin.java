/*
 * Splits a string into tokens in input order. Every Han character becomes its own PINYIN token,
 * whose target is its uppercase ASCII romanization from an ICU transliterator. Each run of other
 * characters becomes one token whose source and target are the same text. A single shared instance
 * holds the transliterator.
 */
package com.garrevan.base.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * 汉字转拼音: 每个汉字一个 PINYIN 记号, 其余连续字符为一个 LATIN/UNKNOWN 记号
 */
public class HanziToPinyin {

    private static HanziToPinyin instance;

    /**
     * The compound ID first romanizes Han to Latin with tone marks, then strips the marks to plain
     * ASCII. For example 中 becomes zhong, which get then uppercases to ZHONG. android.icu needs
     * API level 24.
     */
    private final Transliterator transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");

    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        public String target;

        public Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    public static synchronized HanziToPinyin getInstance() {
        if (instance == null) {
            instance = new HanziToPinyin();
        }
        return instance;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null) {
            return tokens;
        }
        StringBuilder other = new StringBuilder();
        int otherType = Token.LATIN;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // The test runs one char at a time, so a Han ideograph outside the BMP arrives as two
            // surrogate halves. Neither half counts as HAN, so both go into the other run.
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                // A Han character ends any pending run and flushes it first, which keeps tokens in
                // input order.
                if (other.length() > 0) {
                    tokens.add(new Token(otherType, other.toString(), other.toString()));
                    other.setLength(0);
                }
                String s = String.valueOf(c);
                tokens.add(new Token(Token.PINYIN, s, transliterator.transliterate(s).toUpperCase()));
            } else {
                if (other.length() == 0) {
                    // The first character fixes the run's type: ASCII starts a LATIN run and
                    // anything else an UNKNOWN one. Later characters do not change the type, so
                    // "a€" stays LATIN.
                    otherType = c < 128 ? Token.LATIN : Token.UNKNOWN;
                }
                other.append(c);
            }
        }
        // Flushes any trailing run. An empty or null input yields an empty list.
        if (other.length() > 0) {
            tokens.add(new Token(otherType, other.toString(), other.toString()));
        }
        return tokens;
    }
}
