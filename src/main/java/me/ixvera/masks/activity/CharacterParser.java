/*
 * Builds a sort key in which each level-one GB2312 hanzi is replaced by its pinyin initial. Other
 * characters are kept unchanged. ASCII characters skip the lookup entirely. Other characters are
 * encoded to GB2312, turned into a row/column code, and looked up in the boundary table.
 */
package me.ixvera.masks.activity;

import java.nio.charset.Charset;

/**
 * 汉字转拼音首字母，用于联系人按字母排序。
 * 按 GB2312 一级汉字(按拼音排列)的区位码分界判断首字母；
 * 其他字符(字母、数字、二级汉字等)原样保留。
 */
public class CharacterParser {
    private static final Charset GB2312 = Charset.forName("GB2312");

    // 各声母第一个汉字的区位码，最后一个是一级汉字的结束
    private static final int[] BOUNDARY = { 1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787,
            3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249,
            5590 };
    private static final char[] LETTER = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l',
            'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z' };

    private static CharacterParser instance = new CharacterParser();

    public static CharacterParser getInstance() {
        return instance;
    }

    /** 每个一级汉字换成拼音首字母(小写)，其他字符不变 */
    public String getSpelling(String chs) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < chs.length(); i++) {
            char c = chs.charAt(i);
            // Characters below 128 are appended as they are, so Latin letters keep their case.
            buf.append(c < 128 ? c : firstLetter(c));
        }
        return buf.toString();
    }

    private char firstLetter(char c) {
        // Characters that GB2312 cannot encode become a single replacement byte, so the length
        // check returns them unchanged.
        byte[] b = String.valueOf(c).getBytes(GB2312);
        if (b.length != 2) {
            return c;
        }
        // Each byte minus 160 gives a row and a column. For example, bytes 0xB0 0xA1 give
        // (176-160)*100 + (161-160) = 1601, which equals BOUNDARY[0] and so maps to 'a'.
        int code = ((b[0] & 0xff) - 160) * 100 + ((b[1] & 0xff) - 160);
        // BOUNDARY has one more entry than LETTER, so BOUNDARY[i + 1] stays in range. Codes below
        // the first bound or at or above the last match no interval and are returned as they are.
        for (int i = 0; i < LETTER.length; i++) {
            if (code >= BOUNDARY[i] && code < BOUNDARY[i + 1]) {
                return LETTER[i];
            }
        }
        return c;
    }
}
