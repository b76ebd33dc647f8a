package me.jaldavan.model.bean.protocol;

/**
 * 该接口定义获取对象ID的方法
 */
public interface ModelId {

    /**
     * 获取当前对象所对应的ID，类似于数据库的键值
     */
    long getObjectId();
}
