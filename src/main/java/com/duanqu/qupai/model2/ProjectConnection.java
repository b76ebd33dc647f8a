/*
 * Holds the single loaded Project and its URI and routes edits, saving, unloading and removal
 * through a ProjectClient. Clips removed from the primary track are queued, and their files are
 * deleted only when the project is saved or removed, so unloading discards the queue and leaves
 * those files on disk. OnChangeListeners are notified after load, unload, creation and removal.
 * Methods that use _Project directly, such as addClip, removeLastClip and newFile, need a project
 * loaded first.
 */
package com.duanqu.qupai.model2;

import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.duanqu.qupai.common.Preconditions;
import com.duanqu.qupai.media.VideoThumbnails;

import java.io.File;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ProjectConnection {

    private static final String TAG = "Project";

    private final ArrayList<OnChangeListener> _OnChangeListenerList;
    private final ProjectClient _Client;
    /**
     * Clips whose media and .jpg sidecar files are deleted on the next save or removal; cleared
     * without deleting on unload.
     */
    private final ArrayList<MediaSource> _PendingDeleteList;

    protected Project _Project;
    protected Uri _ProjectUri;

    public ProjectConnection(ProjectClient client) {
        _OnChangeListenerList = new ArrayList<OnChangeListener>();
        _PendingDeleteList = new ArrayList<MediaSource>();
        _Client = client;
    }

    private void commitPendingDeleteList() {
        for (MediaSource clip : _PendingDeleteList) {
            deleteFile(clip.src);
            // Each clip has a sidecar image at its source path plus .jpg; File.delete failures are
            // ignored.
            deleteFile(clip.src +".jpg");
        }
        _PendingDeleteList.clear();
    }

    private static void deleteFile(String file) {
        new File(file).delete();
    }

    private void dispatchChange() {
        for (OnChangeListener l : _OnChangeListenerList) {
            l.onChange(this, _Project);
        }
    }

    /**
     * Returns silently, leaving _Project unchanged, when the URI, its path, the parent directory
     * or the client's read result is missing; the JSON file's parent becomes the project
     * directory.
     */
    private void internalLoadProject() {
        if( _ProjectUri == null ) return;

        String path = _ProjectUri.getPath();

        if( TextUtils.isEmpty(path) ) return;

        File json = new File(path);

        File dir = json.getParentFile();

        if( dir == null ) return;

        Project proj = _Client.readProject(json);

        if( proj == null ) return;

        proj.setProjectDir(dir, json);

        _Project = proj;
    }

    /**
     * Writes the JSON, plus a thumbnail from the first primary-track clip for type 0 projects,
     * then deletes queued files and attaches a new session; a missing project directory stops it
     * early with deletions still queued.
     */
    private void internalSave() {
        final File dir = _Project.getProjectDir();

        if( !dir.isDirectory() ) {
            Log.e(TAG, "project dir does not exist, write failed: " + dir);
            return;
        }

        final File json = _Project.getProjectFile();

        if( _Project.getType() == 0 ) {
            final MediaSource src = _Project.getPrimaryTrack().getClip(0);
            final String file = src.src;

            final Matrix matrix = src.getDisplayMatrix();

            final File thumb = new File(_Project.getProjectDir(), "thumbnail.jpg");

            if( !VideoThumbnails.createVideoThumbnail(file, matrix, thumb.getAbsolutePath()) ) {
                Log.e(TAG, "failed to generate video thumbnail for " + file);
            }
            // Recorded even when generation failed, so the referenced file may be absent.
            _Project.setThumbnailFile(thumb);
        }

        _Project.updateModifiedTime();
        _Client.writeProject(_Project, json);

        commitPendingDeleteList();

        _Client.attachProject(new ProjectSession(_Project));
    }

    private void internalUnloadProject() {
        _ProjectUri = null;

        if( _Project == null ) return;

        _Project = null;

        _PendingDeleteList.clear();
    }

    /**
     * A project with a file on disk is just unloaded; one never saved is removed, which also
     * deletes its queued clip files.
     */
    public void abandonProject() {
        if( _Project == null ) return;

        if( isSaved() ) {
            unloadProject();
        }
        else {
            removeProject();
        }
    }

    public void addClip(MediaSource item) {
        if( item == null ) return;

        final Track2 track = _Project.getPrimaryTrack();

        track.addClip(item);

        _Project.setGeneratePreview(true);
    }

    public void addOnChangeListener(OnChangeListener l) {
        _OnChangeListenerList.add(l);
    }

    public void createNewProject() {
        createNewProject(0);
    }

    /**
     * If the client returns null, _Project becomes null, _ProjectUri keeps its old value and no
     * listener is notified.
     */
    public void createNewProject(int type) {
        _Project = _Client.createProject();

        if( _Project == null ) return;

        _Project.setType(type);

        _ProjectUri = _Project.getUri();

        dispatchChange();
    }

    public Project getProject() {
        return _Project;
    }

    public Uri getProjectUri() {
        return _ProjectUri;
    }

    public boolean isEmpty() {
        return _Project == null ? true : _Project.isEmpty();
    }

    public boolean isReady() {
        return _Client.isConnected();
    }

    public boolean isSaved() {
        if( _Project == null ) return false;

        return _Project.getProjectFile().exists();
    }

    public void loadProject() {
        internalLoadProject();

        dispatchChange();
    }

    @Nullable
    public File newFile(@Nonnull Track2 track, @Nonnull String suffix) {
        return newFile(track.id, suffix);
    }

    /**
     * Returns null unless the layout version is 2 and the directory exists or can be created.
     * Names are prefix-hexTime plus suffix: prefix v, time 0x18A and .mp4 give v-18A.mp4; same
     * prefix within one millisecond collides.
     */
    @Nullable
    public File newFile(@Nonnull String prefix, @Nonnull String suffix) {
        if( _Project.getLayoutVersion() != 2 ) return null;

        final File dir = _Project.getProjectDir();

        if( dir == null ) return null;

        if( !dir.isDirectory() && !dir.mkdirs() ) return null;

        final long time = System.currentTimeMillis();

        return new File(dir, String.format("%s-%X%s", prefix, time, suffix));
    }

    public String newFilename(String suffix) {
        final File file = newFile("", suffix);

        return file != null ? file.getAbsolutePath() : null;
    }

    /**
     * Does nothing on an empty track; otherwise removes and queues the last clip, and a non-null
     * item must be that same clip.
     */
    public void removeLastClip(MediaSource item) {

        final Track2 track = _Project.getPrimaryTrack();
        if( track.isEmpty() ) return;

        MediaSource removed = track.removeLastClip();

        if (item != null) {
            Preconditions.assertSame(removed, item);
        }

        _PendingDeleteList.add(removed);

        _Project.setGeneratePreview(true);
    }

    public void removeOnChangeListener(OnChangeListener l) {
        _OnChangeListenerList.remove(l);
    }

    public void removeProject() {
        if( _Project == null ) return;

        // Deletions are committed first because unloading clears the queue.
        commitPendingDeleteList();

        Uri uri = _Project.getUri();

        unloadProject();

        _Client.removeProject(uri);
    }

    /**
     * An empty project is removed instead of saved; otherwise the UI mode is stored before
     * writing.
     */
    public void saveProject(UIMode uiMode) {
        if( _Project == null ) return;

        if( _Project.isEmpty() ) {
            removeProject();
            // the project has been unloaded, nothing left to save
            return;
        }
        else {
            _Project.getUIConfig().setUIMode(uiMode);
        }

        internalSave();
    }

    public void setProjectUri(Uri uri) {
        setProjectUri(uri, null);
    }

    public void setProjectUri(Uri uri, UIMode mode) {
        // Clears the current project first, so a failed load leaves _Project null with the new uri
        // kept; listeners are notified either way.
        internalUnloadProject();

        _ProjectUri = uri;

        internalLoadProject();

        if (_Project != null && mode != null) {
            setUIMode(mode);
        }

        dispatchChange();
    }

    public void setUIMode(UIMode mode) {
        if( _Project == null ) return;

        _Project.getUIConfig().setUIMode(mode);
    }

    public void unloadProject() {
        internalUnloadProject();

        dispatchChange();
    }

    /**
     * Receives the current project, which is null after an unload or a failed load.
     */
    public interface OnChangeListener {

        void onChange(ProjectConnection sender, @Nullable Project value);
    }

}
