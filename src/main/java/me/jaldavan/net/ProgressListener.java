package me.jaldavan.net;

/**
 * 监听上传文件进度
 *
 */
public interface ProgressListener {
	/**
	 * 监听上传文件进度
	 * @param progress 进度
	 */
	public void progress(int progress);
}
