/*
 * Mutable record describing one video upload: token, description, checksum, size, progress,
 * identifiers, range, share, tags, thumbnail and file paths or URLs, plus an upload status. The
 * accessors store and return values without checks. Numeric fields start at 0 and object fields,
 * including the status, start at null.
 */
package com.duanqu.qupai.model;

public class VideoUploadInfo {
	
	private String accessToken;	
	private String description;	
	private String fileMd5;	
	private long fileSize;	
	private int progress;	
	private String quid;	
	/**
	 * The range is kept as a String; no parsing happens here.
	 */
	private String range;	
	private int share;	
	private String tags;	
	private String thumbnail;	
	private String thumbnailUrl;	
	private String uploadId;	
	private UploadStatus uploadStatus;	
	private String uuid;	
	private String videoFile;	
	private String videoUrl;
	
	/**
	 * The three states are not started, in progress and finished; nothing here enforces the order
	 * of changes.
	 */
	public enum UploadStatus{
		//未上传
		UNUPLOAD,
		//上传中
		UPLOADING,
		//已上传
		UPLOADED
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getDescription() {
		return description;
	}

	public String getFileMd5() {
		return fileMd5;
	}

	public long getFileSize() {
		return fileSize;
	}

	public int getProgress() {
		return progress;
	}

	public String getQuid() {
		return quid;
	}
	
	public String getRange() {
		return range;
	}

	public int getShare() {
		return share;
	}

	public String getTags() {
		return tags;
	}
	
	public String getThumbnail() {
		return thumbnail;
	}	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getUploadId() {
		return uploadId;
	}
	public String getUuid() {
		return uuid;
	}
	public String getVideoFile() {
		return videoFile;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	/**
	 * Despite the "is" prefix this returns the enum value, which is null until setUploadStatus is
	 * called.
	 */
	public UploadStatus isUploadStatus() {
		return uploadStatus;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFileMd5(String fileMd5) {
		this.fileMd5 = fileMd5;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setQuid(String quid) {
		this.quid = quid;
	}
	
	public void setRange(String range) {
		this.range = range;
	}
	public void setShare(int share) {
		this.share = share;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}	
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}
	/**
	 * Returns the value just stored, so a call can be used inline.
	 */
	public UploadStatus setUploadStatus(UploadStatus uploadStatus) {
		return this.uploadStatus = uploadStatus;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public void setVideoFile(String videoFile) {
		this.videoFile = videoFile;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}
}
