/*
 * Backend contract that ProjectConnection delegates to for creating, reading, writing, removing
 * and attaching projects, and for reporting connection state.
 */
package com.duanqu.qupai.model2;

import android.net.Uri;

import java.io.File;

public interface ProjectClient {

    boolean attachProject(ProjectSession session);

    Project createProject();

    boolean isConnected();

    Project readProject(File file);

    void release();

    void removeProject(Uri uri);

    void writeProject(Project project, File file);

}
