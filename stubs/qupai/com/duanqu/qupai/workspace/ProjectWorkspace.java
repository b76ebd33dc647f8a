package com.duanqu.qupai.workspace;

import android.content.Context;
import android.net.Uri;

import com.duanqu.qupai.json.base.JsonMapperBase;
import com.duanqu.qupai.model2.MVMusicHelper;
import com.duanqu.qupai.model2.Project;
import com.duanqu.qupai.model2.ProjectClient;
import com.duanqu.qupai.model2.ProjectSession;

import java.io.File;

/**
 * Stands in for the Qupai SDK's project workspace: each project is a folder under the app's
 * files folder holding its JSON file and its clips.
 */
public class ProjectWorkspace implements ProjectClient {

    private final File _Root;
    private final JsonMapperBase _JSON;
    private ProjectSession _Session;

    public ProjectWorkspace(Context context, JsonMapperBase json) {
        _Root = new File(context.getFilesDir(), "qupai/projects");
        _JSON = json;
    }

    @Override
    public boolean attachProject(ProjectSession session) {
        _Session = session;
        return true;
    }

    /**
     * A new project in a new folder, or null when the folder cannot be made.
     */
    @Override
    public Project createProject() {
        Project project = MVMusicHelper.newProject(_Root);
        File dir = project.getProjectDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return project;
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public Project readProject(File file) {
        return MVMusicHelper.readProject(file, _JSON);
    }

    @Override
    public void release() {
        _Session = null;
    }

    /**
     * Deletes the project's folder and the files in it.
     */
    @Override
    public void removeProject(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return;
        }
        File dir = new File(uri.getPath()).getParentFile();
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }

    @Override
    public void writeProject(Project project, File file) {
        MVMusicHelper.writeProject(project, file, _JSON);
    }
}
