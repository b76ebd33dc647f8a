/*
 * Holds loader settings for queue capacity, concurrency limit, queue order and disk cache
 * directory, with cacheDir as a chainable setter.
 */
package me.jaldavan.loader;

public class Config {
    protected int maxTaskNum = 10;// 最多存储，在ImageLoader中，如果多外，则会清除
    protected int maxConcurrentTaskNum = 5;// 最大并发线程个数
    protected int execOrder = 0;// 执行顺序 ；0为先进先出；1为后进先出
    protected int maxMemoryCacheSize = 50 * 1024 * 1024;// 50M

    protected String cacheDir;// 磁盘缓存路径

    public int getMaxTaskNum() {
        return maxTaskNum;
    }

    public int getMaxConcurrentTaskNum() {// 用于控制并发高度
        return maxConcurrentTaskNum;
    }

    public int getExecOrder() {
        return execOrder;
    }

    /**
     * Null or blank input leaves the directory unchanged; it returns this for chaining.
     */
    public Config cacheDir(String cacheDir) {
        if (cacheDir != null && cacheDir.trim().length() > 0) {
            this.cacheDir = cacheDir;
        }
        return this;
    }
}
