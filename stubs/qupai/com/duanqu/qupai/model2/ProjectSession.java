package com.duanqu.qupai.model2;

/**
 * Stands in for the Qupai SDK's handle on a saved project that a workspace attaches to.
 */
public class ProjectSession {

    private final Project _Project;

    public ProjectSession(Project project) {
        _Project = project;
    }
}
