/*
 * Keeps track of large emoticon packages stored under the app's emoticon cache directory: finds
 * them, checks they are complete, downloads new ones and deletes them. loadPackages builds the
 * list either from a serialized "package_info" list or, when that is absent, from the directory
 * listing. It keeps only directories whose serialized "info" describes a package whose image files
 * and "logo.ic" all exist. The result is held in packages and reused by getCategories and
 * getDisplayParam. A finished download writes the package's "info" and reloads the list. Each
 * image file is named by a 16-character MD5 of its emoji string.
 */
package me.jaldavan.widget.emoticon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.model.bean.EmoticonPackage;
import me.jaldavan.util.helper.Md5Utils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.task.TaskBuilder;
import me.jaldavan.util.task.core.BaseTask;
import me.jaldavan.util.task.core.TaskCallback;
import me.jaldavan.util.task.core.TaskManager;
import me.jaldavan.widget.emoticon.model.EmoticonCategoryBean;
import me.jaldavan.widget.emoticon.model.ImageDisplayParam;
import me.jaldavan.widget.emoticon.model.LargeEmoticonBean;

public class EmoticonPackageManager {

    public static EmoticonPackageManager instance;

    /**
     * Null until the first loadPackages call; each reload swaps in a new list, and deletePackage
     * removes entries from it directly.
     */
    List<EmoticonPackage> packages;

    public static EmoticonPackageManager getInstance() {
        if (instance == null) {
            synchronized (ThreadUtils.class) {
                if (instance == null) {
                    instance = new EmoticonPackageManager();
                }
            }
        }
        return instance;
    }

    private static boolean isPackageDirectory(File dir, String name) {
        // Names containing "temp" are excluded, which keeps out the "temp" directory that
        // downloads write their zip files into.
        return !name.contains("temp") && new File(dir, name).isDirectory();
    }

    /**
     * A package counts only if every emoji string has its MD5-named file and the logo exists; a
     * null emoji list counts as incomplete.
     */
    private boolean isPackageComplete(File packageDir, EmoticonPackage emoticonPackage) {
        List<String> emojis = emoticonPackage.getEmojis();
        if (emojis == null) {
            return false;
        }

        String dir = packageDir.getAbsolutePath();
        for (String str : emojis) {
            File file = new File(dir, Md5Utils.md5(str, 16));
            if (!file.exists()) {
                return false;
            }
        }
        return new File(dir, "logo.ic").exists();
    }

    /**
     * Synchronized because a download callback reloads with useCache false while UI callers read
     * with useCache true.
     */
    public synchronized List<EmoticonPackage> loadPackages(boolean useCache) {
        if (useCache && packages != null) {
            return packages;
        }
        String emoticonDir = CacheUtil.getEmoticonDir(App.appContext).getAbsolutePath();
        List<EmoticonPackage> emoticonPackages = new ArrayList<>();

        File[] packageDirectories;
        // When "package_info" deserializes to a list, it alone decides which directories are read
        // and in what order, so a package missing from it is never loaded even if its directory is
        // complete.
        ArrayList<EmoticonPackage> updates = (ArrayList<EmoticonPackage>) CacheUtil.readSerializable(new File(emoticonDir, "package_info"));
        if (updates != null && updates.size() >= 0) {
            packageDirectories = new File[updates.size()];
            for (int i = 0; i < updates.size(); i++) {
                packageDirectories[i] = new File(emoticonDir, updates.get(i).getName());
            }
        } else {
            packageDirectories = CacheUtil.getEmoticonDir(App.appContext).listFiles((dir, name) -> isPackageDirectory(dir, name));
        }
        if (packageDirectories != null) {
            for (File packageDirectory : packageDirectories) {
                Object object = CacheUtil.readSerializable(new File(packageDirectory.getAbsolutePath(), "info"));
                // Directories whose "info" is missing or holds some other type are skipped.
                if (object != null && object instanceof EmoticonPackage) {
                    EmoticonPackage emoticonPackage = (EmoticonPackage) object;
                    if (isPackageComplete(packageDirectory, emoticonPackage)) {
                        emoticonPackages.add(emoticonPackage);
                    }
                }
            }
        }
        packages = emoticonPackages;
        return packages;
    }

    public void downloadPackage(EmoticonPackage emoticonPackage) {
        File dir = getPackageDir(emoticonPackage.getName());
        String url = emoticonPackage.getZipUrl();
        BaseTask baseTask;
        // The zip goes to the "temp" directory, e.g. package "abc" downloads to temp/abc.zip, and
        // getPackageDir creates both directories if needed.
        File targetFile = new File(getPackageDir("temp").getAbsolutePath(), emoticonPackage.getName() + ".zip");
        baseTask = TaskManager.getInstance().getTask(url);
        // A task already registered for this URL and not done means a download is in progress, so
        // a second one is not started.
        if (baseTask != null && !baseTask.isDone()) {
            return;
        }
        baseTask = TaskBuilder.createDownloadUnzipTask(url, url, targetFile.getAbsolutePath(), dir.getAbsolutePath(), emoticonPackage.getZipMd5(), new TaskCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                super.onSuccess(result);
                // "info" is written only after a successful download and unzip, so loadPackages
                // cannot pick up a half-extracted package.
                CacheUtil.writeSerializable(emoticonPackage, new File(dir.getAbsolutePath(), "info"));
                loadPackages(false);
            }
        });
        TaskManager.getInstance().executePriority(baseTask);
    }

    public boolean deletePackage(String name) {
        // Returns false when packages has not been loaded yet, even if the directory exists on
        // disk.
        if (name == null || packages == null) {
            return false;
        }

        File file = getPackageDir(name);
        boolean success = CacheUtil.deleteRecursive(file, null);
        if (success) {
            for (EmoticonPackage emoticonPackage : packages) {
                if (emoticonPackage.getName().equals(name)) {
                    // Stopping right after the remove avoids iterating over the list again after
                    // it has changed.
                    packages.remove(emoticonPackage);
                    break;
                }
            }
        }
        return success;
    }

    /**
     * Has the side effect of creating the directory, so even a lookup for an unknown name leaves
     * an empty directory behind.
     */
    public File getPackageDir(String packageName) {
        File emojiDir = CacheUtil.getEmoticonDir(App.appContext);
        File packageDir = new File(emojiDir.getAbsolutePath() + File.separator + packageName);
        if (!packageDir.exists()) {
            packageDir.mkdirs();
        }
        return packageDir;
    }

    /**
     * Builds one category per loaded package, in package order, with items in the package's emoji
     * order and the package logo as the tab icon.
     */
    public List<EmoticonCategoryBean> getCategories() {
        List<EmoticonPackage> packages = loadPackages(true);
        List<EmoticonCategoryBean> categories = new ArrayList<>();
        for (EmoticonPackage emoticonPackage : packages) {
            File dir = getPackageDir(emoticonPackage.getName());
            List<LargeEmoticonBean> emoticonBeans = new ArrayList<>();
            for (String str : emoticonPackage.getEmojis()) {
                String uri = dir.getAbsolutePath() + File.separator + Md5Utils.md5(str, 16);
                LargeEmoticonBean emoticonBean = new LargeEmoticonBean(uri, str);
                emoticonBeans.add(emoticonBean);
            }
            // Every package category is created with type 1.
            EmoticonCategoryBean<LargeEmoticonBean> categoryBean = new EmoticonCategoryBean<>(1, emoticonBeans);
            categoryBean.setDisplayScale(emoticonPackage.getDisplayScale());
            categoryBean.setPanelScale(emoticonPackage.getPanelScale());
            categoryBean.setCategoryIconPath(dir.getAbsolutePath() + File.separator + "logo.ic");
            categories.add(categoryBean);
        }
        return categories;
    }

    /**
     * Resolves a remote image URI to a local file when some loaded package holds a file named by
     * the URI's MD5; otherwise the original URI is returned with no display scale set.
     */
    public ImageDisplayParam getDisplayParam(String uri) {
        ImageDisplayParam displayParam = new ImageDisplayParam();
        displayParam.setUri(uri);
        String str = File.separator + Md5Utils.md5(uri, 16);
        List<EmoticonPackage> packages = loadPackages(true);
        for (EmoticonPackage emoticonPackage : packages) {
            String path = getPackageDir(emoticonPackage.getName()).getAbsolutePath() + str;
            File file = new File(path);
            // Packages are checked in order, and a later match overwrites an earlier one.
            if (file.exists()) {
                displayParam.setUri(path);
                displayParam.setDisplayScale(emoticonPackage.getDisplayScale());
            }
        }
        return displayParam;
    }
}
