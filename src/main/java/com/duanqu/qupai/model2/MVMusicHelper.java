/*
 * Static helpers that build asset URIs, name timestamped project directories and convert Project
 * objects to and from JSON through a JsonMapperBase. Read and write failures are logged and turned
 * into null or false instead of being thrown, so callers must check return values; readProject
 * also rejects projects whose validate() returns false.
 */
package com.duanqu.qupai.model2;

import android.util.Log;

import com.duanqu.qupai.asset.AssetRef;
import com.duanqu.qupai.json.base.JsonMapperBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MVMusicHelper {

    private static final String TAG = "Project";

    public static final String QUERY_ID = "id";

    public static final String QUERY_TYPE = "type";

    public static String formatAssetURI(int assetType, int assetId) {
        return String.format("%s://?type=%d&id=%d",
                "qupai-assets", assetType, assetId);
    }

    /**
     * Keeps the MV's id but sets the asset type to 9.
     */
    public static AssetRef getMusicByMV(AssetRef mv) {
        return new AssetRef(9, mv.id);
    }

    /**
     * The jsonfile argument is used as the parent under which the timestamped project directory is
     * named; newProjectDir only builds the path and does not create it.
     */
    public static Project newProject(File jsonfile) {
        Project proj = new Project();
        final File projDir = newProjectDir(jsonfile);

        proj.setProjectDir(projDir, Project.getProjectFile(projDir));

        return proj;
    }

    public static File newProjectDir(File parent) {
        return newProjectDir(parent, new Date());
    }

    public static File newProjectDir(File parent, long when) {
        return newProjectDir(parent, new Date(when));
    }

    public static File newProjectDir(File parent, Date when) {
        // Millisecond precision plus zone offset, formatted with Locale.US so digits stay ASCII;
        // two calls within the same millisecond produce the same name.
        final String name = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSSZ", Locale.US).format(when);

        return new File(parent, name);
    }

    public static Project read(String json, JsonMapperBase mapper) {

        try {
            return mapper.readValue(json, Project.class);
        }
        catch (Throwable e) {
            Log.v(TAG, "error unmarshalling project", e);

            return null;
        }
    }

    public static Project readProject(File json, JsonMapperBase mapper) {

        Project proj;

        try {
            proj = mapper.readValue(json, Project.class);
        }
        catch (Throwable e) {
            Log.v(TAG, "error unmarshalling project", e);

            return null;
        }

        // A null parse result passes through, while a parsed project that fails validate() is
        // logged with the file path and discarded.
        if( proj != null && !proj.validate() ) {
            Log.e(TAG, "project validation failure: "+ json);
            proj = null;
        }

        return proj;
    }

    public static String writeProject(Project proj, JsonMapperBase mapper) {

        try {
            return mapper.writeValue(proj);
        }
        catch (Throwable e) {
            Log.v(TAG, "error marshalling project", e);

            return null;
        }
    }

    public static boolean writeProject(Project proj, File json, JsonMapperBase mapper) {

        try {
            mapper.writeValue(json, proj);
            return true;
        } catch (Throwable e) {
            Log.v(TAG, "error marshalling project", e);
            return false;
        }
    }
}
