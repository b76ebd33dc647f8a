/*
 * Queries the external MediaStore for images or videos on a background thread and groups the
 * results into folders keyed by parent directory name. Rows with an empty path, a name starting
 * with ".", a missing file or, when gifs are excluded, gif content are dropped. When at least one
 * row is kept, folders are ordered by item count, an "all" folder holding every kept item goes
 * first, and each folder's items are sorted newest first. queryMedia returns null when there is no
 * cursor or an exception occurs, and onPostExecute hands the list to postResult.
 */
package me.jaldavan.component.picture.loader;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.picture.model.PictureMediaFolder;
import me.jaldavan.util.GifUtils;

/*
 * 异步加载媒体库
 * */
public class LoadMediaFolderTask extends AsyncTask<Void, Void, ArrayList<PictureMediaFolder>> {
    /**
     * DATE_ADDED sits at index 2 and DURATION at index 5; queryMedia reads these positions.
     */
    private static final String[] VIDEO_PROJECTION = {
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DURATION};
    /**
     * SIZE at index 4 is used only in the selection; indexes 0 to 3 also serve to read video rows,
     * since both media classes use the same MediaColumns names.
     */
    private final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media._ID
    };
    private FragmentActivity activity;
    //资源类型：1 图片，2 视频
    private int mediaType = 1;
    //是否要求包含gif图片
    private final boolean includeGif;

    public LoadMediaFolderTask(FragmentActivity activity, int mediaType, boolean includeGif) {
        super();
        this.activity = activity;
        this.mediaType = mediaType;
        this.includeGif = includeGif;
    }

    /**
     * Sorts newest first, e.g. times 2000 and 1000 return -1, putting 2000 ahead.
     */
    private static int compareByTime(PictureMedia pictureMedia, PictureMedia pictureMedia2) {
        long pre = pictureMedia.getLastUpdateAt();
        long next = pictureMedia2.getLastUpdateAt();
        return next < pre ? -1 : next == pre ? 0 : 1;
    }

    /**
     * Larger counts come first; a folder with a null image list compares equal to everything.
     */
    private static int compareByImageNum(PictureMediaFolder pictureMediaFolder, PictureMediaFolder pictureMediaFolder1) {
        List<PictureMedia> images = pictureMediaFolder.getImages();
        List<PictureMedia> images2 = pictureMediaFolder1.getImages();
        if (images == null || images2 == null) {
            return 0;
        }
        int imageNum = pictureMediaFolder.getImageNum();
        int imageNum2 = pictureMediaFolder1.getImageNum();

        return imageNum == imageNum2 ? 0 : (imageNum < imageNum2 ? 1 : -1);
    }

    /**
     * Matches on directory name only, so e.g. a/Camera and b/Camera merge into one folder with the
     * first-seen path. Because rows arrive newest first, the first image path is the newest file
     * in that directory.
     */
    private PictureMediaFolder findOrCreateFolder(String path, List<PictureMediaFolder> folders) {
        File file = new File(path);
        File parentFile = file.getParentFile();
        for (PictureMediaFolder folder : folders) {
            if (folder.getName().equals(parentFile.getName())) {
                return folder;
            }
        }
        PictureMediaFolder folder = new PictureMediaFolder();
        folder.setName(parentFile.getName());
        folder.setPath(parentFile.getAbsolutePath());
        folder.setFirstImagePath(path);
        folders.add(folder);
        return folder;
    }


    /**
     * 文件夹排序
     */
    private void sortFolders(List<PictureMediaFolder> imageFolders) {
        // 文件夹按图片数量排序
        Collections.sort(imageFolders, (lhs, rhs) -> compareByImageNum(lhs, rhs));
    }

    /**
     * 资源按修改时间倒序
     */
    private void sortImagesInFolders(List<PictureMediaFolder> imageFolders) {
        for (PictureMediaFolder folder : imageFolders) {
            Collections.sort(folder.getImages(), (lhs, rhs) -> compareByTime(lhs, rhs));
        }
    }


    @Override
    protected ArrayList<PictureMediaFolder> doInBackground(Void... voids) {
        return queryMedia(voids);
    }

    @Override
    protected void onPostExecute(ArrayList<PictureMediaFolder> folders) {
        postResult(folders);
    }

    protected ArrayList<PictureMediaFolder> queryMedia(Void... params) {
        Cursor data = null;
        ContentResolver contentResolver = activity.getContentResolver();
        if (mediaType == 1) {
            if(includeGif) {
                data = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                        IMAGE_PROJECTION[4] + ">0 AND (" + IMAGE_PROJECTION[3] + "=? OR " + IMAGE_PROJECTION[3] + "="
                                + "?"
                                + " OR "
                                + IMAGE_PROJECTION[3] + "=? OR "
                                + IMAGE_PROJECTION[3] + "=? OR "
                                + IMAGE_PROJECTION[3] + "=?)",
                        new String[]{"image/gif", "image/jpeg", "image/png", "image/webp", "image/*"},           // 只查询gif、jpeg、png、webp和无法识别类型的图片
                        IMAGE_PROJECTION[2] + " DESC");

            }else {
                data = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                        IMAGE_PROJECTION[4] + ">0 AND (" + IMAGE_PROJECTION[3] + "=? OR " + IMAGE_PROJECTION[3] + "="
                                + "?"
                                + " OR "
                                + IMAGE_PROJECTION[3] + "=? OR "
                                + IMAGE_PROJECTION[3] + "=?)",
                        new String[]{"image/jpeg", "image/png", "image/webp", "image/*"},           // 只查询jpeg、png、webp和无法识别类型的图片
                        IMAGE_PROJECTION[2] + " DESC");
            }
        } else if (mediaType == 2) {
            data = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, null, null,
                    VIDEO_PROJECTION[2] + " DESC");
        }
        if(data==null) {
            return null;
        }

        try {
            List<PictureMediaFolder> folders = new ArrayList<>();

            PictureMediaFolder allImagesFolder = new PictureMediaFolder();
            ArrayList<PictureMedia> latestMedias = new ArrayList<PictureMedia>();
            if (data.getCount() > 0) {
                data.moveToFirst();
                do{
                    // 获取图片的路径
                    String path = data.getString(data.getColumnIndex(IMAGE_PROJECTION[0]));
                    String name = data.getString(data.getColumnIndex(IMAGE_PROJECTION[1]));
                    String mimeType = data.getString(data.getColumnIndex(IMAGE_PROJECTION[3]));
                    if(TextUtils.isEmpty(path)){
                        continue;
                    }
                    if(name!=null && name.startsWith(".")){
                        continue;
                    }
                    File file = new File(path);
                    if(!file.exists()){
                        continue;
                    }
                    if(!includeGif){
                        if(mimeType!=null && mimeType.endsWith("gif") || (mimeType!=null && mimeType.endsWith("*") && GifUtils.isGifFile(file))){
                            continue;
                        }
                    }
                    // DATE_ADDED is in seconds and is turned into milliseconds, e.g. 1600000000
                    // becomes 1600000000000; zero stays zero.
                    long dateTime = data.getLong(data.getColumnIndex(IMAGE_PROJECTION[2]));
                    if(dateTime!=0){
                        dateTime = dateTime*1000;
                    }
                    long duration = 0l;
                    if(mediaType==2){
                        duration = data.getLong(data.getColumnIndex(VIDEO_PROJECTION[5]));
                    }
                    PictureMedia pictureMedia = new PictureMedia(path, dateTime, duration, mediaType);

                    PictureMediaFolder imageFolder = findOrCreateFolder(path, folders);
                    imageFolder.getImages().add(pictureMedia);
                    imageFolder.setType(mediaType);
                    // The count is kept apart from the list size and is what sortFolders compares.
                    imageFolder.setImageNum(imageFolder.getImageNum() + 1);
                    latestMedias.add(pictureMedia);
                    allImagesFolder.setType(mediaType);
                    allImagesFolder.setImageNum(allImagesFolder.getImageNum() + 1);
                }while(data.moveToNext());

                // Empty only when every row was filtered out; then no "all" folder is added.
                if (latestMedias.size() > 0) {
                    //目录排序
                    sortFolders(folders);
                    // 所有照片目录
                    folders.add(0, allImagesFolder);
                    String title = "";
                    switch (mediaType) {
                        case 1:
                            title = activity.getString(R.string.picture_all_image);
                            break;
                        case 2:
                            title = activity.getString(R.string.picture_all_video);
                            break;
                    }
                    // The first kept row is the newest because of the DESC ordering in the query.
                    allImagesFolder.setFirstImagePath(latestMedias.get(0).getPath());
                    allImagesFolder.setName(title);
                    allImagesFolder.setType(mediaType);
                    allImagesFolder.setImages(latestMedias);
                }
                //资源按修改时间倒序
                sortImagesInFolders(folders);
            }
            // The cast holds because folders was built as an ArrayList.
            return (ArrayList<PictureMediaFolder>) folders;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path after a cursor is obtained, including the exception path.
            data.close();
        }
    }

    protected void postResult(ArrayList<PictureMediaFolder> folders) {
        // AsyncTask's own onPostExecute does nothing, so the result goes nowhere unless a subclass
        // overrides this.
        super.onPostExecute(folders);
    }

}
