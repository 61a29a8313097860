package me.ixvera.masks;

import java.io.Serializable;

/**
 * 交给 ChatService 顺序执行的一项任务(数据库写入、解析等)。
 * 经 Intent 传递，所以必须可序列化，子类只能带可序列化的数据。
 */
public abstract class BatchQueue implements Serializable {

    /** 在 ChatService 的工作线程上执行 */
    public abstract void exec();
}
