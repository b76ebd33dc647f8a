/*
 * Process-wide holder, reached through a lazily created singleton, for the scanned media folders
 * and the folder currently chosen. The list starts empty and setFolders ignores null, so
 * getFolders never returns null, and clear empties the shared list in place.
 */
package me.jaldavan.component.picture.loader;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.component.picture.model.PictureMediaFolder;

public class AlbumHolder {
	private List<PictureMediaFolder> folders;
	private PictureMediaFolder currentFolder;
	private static AlbumHolder instance;
	
	private AlbumHolder(){
		folders = new ArrayList<PictureMediaFolder>();
	}
	
	public static AlbumHolder getInstance(){
		if(instance == null){
			synchronized(AlbumHolder.class){
				if(instance == null){
					instance = new AlbumHolder();
				}
			}
		}
		return instance;
	}
	
	public AlbumHolder setCurrentFolder(PictureMediaFolder folder){
		this.currentFolder = folder;
		return this;
	}
	
	public void setFolders(List<PictureMediaFolder> folders){
		if(folders != null){
			this.folders = folders;
		}
	}
	
	public List<PictureMediaFolder> getFolders() {
		return folders;
	}

	public PictureMediaFolder getCurrentFolder() {
		return currentFolder;
	}
	
	/**
	 * Empties the held list itself, so any caller still holding it also sees it empty.
	 */
	public void clear(){
		if(folders!=null){
			folders.clear();
		}
		
		currentFolder = null;
	}
}
