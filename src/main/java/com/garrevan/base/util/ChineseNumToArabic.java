/*
 * Maps one Chinese numeral character to its value: digits to 0 through 9, unit characters to their
 * multipliers, and anything else to -1.
 */
package com.garrevan.base.util;

/**
 * 中文数字识别
 */
public class ChineseNumToArabic {

    private static final String DIGITS = "零一二三四五六七八九";
    private static final String UNITS = "十百千万亿";
    private static final int[] UNIT_VALUES = {10, 100, 1000, 10000, 100000000};

    /**
     * @return 数字字符的值(两/〇亦可), 单位字符的值; 非中文数字返回 -1
     */
    public static int isCNNumeric(char c) {
        int index = DIGITS.indexOf(c);
        if (index != -1) {
            return index;
        }
        if (c == '〇') {
            return 0;
        }
        if (c == '两') {
            return 2;
        }
        index = UNITS.indexOf(c);
        // UNIT_VALUES lines up with UNITS by index, e.g. 千 at index 2 gives 1000. A result of 10
        // or more can only come from a unit character.
        return index == -1 ? -1 : UNIT_VALUES[index];
    }
}
