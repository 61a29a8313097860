/*
 * Picks random display nicknames and colors from fixed tables using one shared Random.
 */
package me.ixvera.masks.utils;

import java.util.Random;

/**
 * 随机面具昵称和话题背景色。
 * 昵称会拼进会话 id(用 ; 和 , 分隔)，所以词表里不能有这两个字符。
 */
public class RandomUtil {
    /**
     * One instance shared by both methods; java.util.Random is safe to call from several threads.
     */
    private static final Random RANDOM = new Random();

    private static final String[] ADJ = { "快乐的", "忧郁的", "勇敢的", "害羞的", "神秘的", "安静的",
            "调皮的", "温柔的", "孤独的", "迷糊的", "骄傲的", "淡定的", "热情的", "懒洋洋的", "机智的",
            "沉默的" };
    private static final String[] NOUN = { "狐狸", "熊猫", "兔子", "猫咪", "企鹅", "海豚", "松鼠",
            "刺猬", "考拉", "小鹿", "猫头鹰", "鲸鱼", "蜗牛", "仙人掌", "蒲公英", "向日葵" };
    private static final String[] COLOR = { "#E57373", "#F06292", "#BA68C8", "#9575CD", "#7986CB",
            "#64B5F6", "#4FC3F7", "#4DB6AC", "#81C784", "#AED581", "#FFB74D", "#FF8A65",
            "#A1887F", "#90A4AE" };

    public static String randomNickName() {
        // An adjective plus a noun from two 16-entry tables gives 256 possible names, e.g. ADJ[0]
        // with NOUN[1] gives 快乐的熊猫.
        return ADJ[RANDOM.nextInt(ADJ.length)] + NOUN[RANDOM.nextInt(NOUN.length)];
    }

    /** #RRGGBB，可直接给 Color.parseColor */
    public static String randomColor() {
        // Uniform pick over the 14 entries of COLOR.
        return COLOR[RANDOM.nextInt(COLOR.length)];
    }
}
