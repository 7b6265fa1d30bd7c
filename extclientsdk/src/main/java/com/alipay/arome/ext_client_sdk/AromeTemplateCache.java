/*
 * Caches widget templates per widget id, in memory and on disk. On disk each widget id has its own
 * directory, and each file in it is named after the template version and holds the package URL and
 * the MD5 on two lines. A lookup is answered from memory when a valid entry exists; otherwise a
 * pool task scans the disk once to record the newest file name per widget, reads that file into
 * memory and hands the result to the callback. Saving updates memory and writes a new file only
 * when the version differs from the recorded file name. The disk read and write methods
 * synchronize on the single instance, so they never overlap.
 */
package com.alipay.arome.ext_client_sdk;

import android.text.TextUtils;

import com.alipay.arome.ext_client_api.AromeExtLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AromeTemplateCache {
    /**
     * Widget id to the template last read from disk or last saved; lookups use an entry only if
     * WidgetTemplate.isValid accepts it.
     */
    private static final Map<Long, WidgetTemplate> TEMPLATE_CACHE = new ConcurrentHashMap<>();
    /**
     * Widget id to the name of its template file on disk, which is the template version; filled by
     * the disk scan and by saves, and removed when a write fails.
     */
    private static final Map<Long, String> FILE_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, String> FILENAME_URL_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, String> URL_FILENAME_CACHE = new ConcurrentHashMap<>();
    private String mCachePath;
    /**
     * Created by the constructor, so it exists once getInstance has run; getExecutor hands it to
     * lookups that miss the memory cache.
     */
    public static volatile ThreadPoolExecutor sThreadPoolExecutor;

    private ThreadPoolExecutor getExecutor() {
        return sThreadPoolExecutor;
    }

    public static AromeTemplateCache getInstance() {
        return Holder.INS;
    }

    /**
     * Holder idiom: the instance and its pool are built on the first getInstance call, and class
     * loading guarantees this happens once.
     */
    private static final class Holder {
        private final static AromeTemplateCache INS = new AromeTemplateCache();
    }

    private AromeTemplateCache() {
        int cpus = Runtime.getRuntime().availableProcessors();
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "AromeMusHttp #" + mCount.getAndIncrement());
            }
        };
        // Core threads are max(2, cpus - 1) and the maximum is cpus * 2 + 1; with 8 cpus that is 7
        // and 17. Threads beyond core are only added once the 32-slot queue is full. After that,
        // the caller runs the task itself.
        sThreadPoolExecutor = new ThreadPoolExecutor(Math.max(2, cpus - 1), cpus * 2 + 1,
                30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(32), threadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy());
        // Lets even core threads end after 30 idle seconds, so an idle cache keeps no threads
        // alive.
        sThreadPoolExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Resolved from the application's cache directory on first use and then reused;
     * AromeEnvironments must already hold the application by then.
     */
    public String getCachePath() {
        if (TextUtils.isEmpty(mCachePath)) {
            mCachePath = AromeEnvironments.getInstance().application.getCacheDir().getAbsolutePath();
        }
        return mCachePath;
    }

    private static final String KEY = "0123456789abcdef";
    private static final String ALGORITHM = "AES/CBC/PKCS7Padding";
    /**
     * Root folder under the cache path; a template lives at
     * <cache>/arome_template_cache/<widgetId>/<version>.
     */
    private static final String PATH = "arome_template_cache";

    /**
     * Loads only file names, not contents, into FILE_CACHE. A missing root is created and the
     * method returns, since a new directory holds nothing to load.
     */
    private void initCache() {
        File cacheDir = new File(getCachePath(), PATH);
        if (!cacheDir.exists()) {
            boolean mkdirs = cacheDir.mkdirs();
            AromeExtLogger.info("AromeExt_Client", "[AromeTemplateCache] initCache mkdirs:" + mkdirs);
            return;
        }
        File[] widgetIdDirs = getDirs(cacheDir);
        if (widgetIdDirs != null && widgetIdDirs.length > 0) {
            for (File widgetIdDir : widgetIdDirs) {//遍历widgetIdDir
                // Each subdirectory name is parsed as the widget id it belongs to.
                long widgetId = Long.parseLong(widgetIdDir.getName());
                File[] widgetIdTemplates = getFiles(widgetIdDir);
                if (widgetIdTemplates != null && widgetIdTemplates.length > 0) {
                    List<File> files = Arrays.asList(widgetIdTemplates);
                    // Sorted newest first, so of files modified at 100, 300 and 200 the one from
                    // 300 is recorded; older version files stay on disk but are not recorded.
                    sortFilesByModified(files);//使用最新修改的文件
                    File file = files.get(0);
                    String fileName = file.getName();
                    FILE_CACHE.put(widgetId, fileName);
                    AromeExtLogger.info("AromeExt_Client", "[AromeTemplateCache] initCache widgetId:" + widgetId + " url:" + fileName);
                } else {
                    AromeExtLogger.info("AromeExt_Client", "[AromeTemplateCache] initCache widgetId:(" + widgetId + ") no files");
                }
            }
        }
    }

    public interface Callback {
        void onCallback(WidgetTemplate template);
    }

    /**
     * A valid in-memory template is delivered on the caller's thread. Otherwise the callback runs
     * later on a pool thread, or at once on the caller's thread when the pool is full. A null
     * callback makes this a no-op.
     */
    public void getTemplateFromWidgetId(final long widgetId, final Callback callback) {
        if (callback == null) {
            return;
        }
        WidgetTemplate template = TEMPLATE_CACHE.get(widgetId);
        if (WidgetTemplate.isValid(template)) {
            callback.onCallback(template);
        } else {
            // On a miss the disk read runs on a pool thread, so the caller waits on file I/O only
            // when the pool is saturated.
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    readTemplateFromLocalFile(widgetId, callback);
                }
            });
        }
    }

    /**
     * Synchronized so the one-time scan and the file reads run one at a time; mHasInited is set
     * only after initCache returns, so a scan that throws is tried again on the next call.
     */
    private synchronized void readTemplateFromLocalFile(long widgetId, Callback callback) {
        if (!mHasInited) {
            AromeExtLogger.info("AromeExt_Client", "[AromeTemplateCache] initCache start:" + System.currentTimeMillis());
            initCache();
            mHasInited = true;
            AromeExtLogger.info("AromeExt_Client", "[AromeTemplateCache] initCache end:" + System.currentTimeMillis());
        }

        String fileName = FILE_CACHE.get(widgetId);//检查文件是否保存
        // No recorded file name means nothing is on disk for this id, so the callback gets null at
        // once.
        if (TextUtils.isEmpty(fileName)) {
            callback.onCallback(null);
            return;
        }

        BufferedReader br = null;
        try {
            File templateFile = new File(getCachePath(), PATH + File.separator + widgetId + File.separator + fileName);
            if (templateFile.exists()) {
                br = new BufferedReader(new FileReader(templateFile.getPath()));
                // The package URL is on the first line and the MD5 on the second; a missing line
                // reads as null and is judged by the validity check below.
                String packageUrl = br.readLine();
                String md5 = br.readLine();
                WidgetTemplate template = new WidgetTemplate(widgetId, fileName, packageUrl, md5);
                // Only a valid template replaces the memory entry; an invalid one is logged and
                // any earlier entry stays.
                if (WidgetTemplate.isValid(template)) {
                    TEMPLATE_CACHE.put(widgetId, template);
                } else {
                    AromeExtLogger.error("AromeExt_Client", "[AromeTemplateCache] read error:invalid templateFile" + template.toString());
                }
            } else {
                AromeExtLogger.error("AromeExt_Client", "[AromeTemplateCache] read error:templateFile is not exists:" + templateFile.getPath());
            }
        } catch (Throwable throwable) {
            AromeExtLogger.error("AromeExt_Client", "[AromeTemplateCache] read error:", throwable);
        } finally {
            closeQuietly(br);
        }
        // Runs after every outcome, errors included, and passes whatever memory now holds for the
        // id, which may be an earlier entry or null.
        callback.onCallback(TEMPLATE_CACHE.get(widgetId));
    }

    private volatile boolean mHasInited;//避免多次遍历磁盘initCache

    /**
     * Example: memory holds version v1 and v2 arrives; memory takes v2, and because v2 differs
     * from the recorded file name v1, a v2 file is written beside the v1 file.
     */
    public void saveAromeTemplate(long widgetId, WidgetTemplate template) {
        AromeExtLogger.info("AromeExt_Client", "[AromeTemplateCache] save widgetId:" + widgetId + " template:" + template.toString());
        WidgetTemplate oldTemplate = TEMPLATE_CACHE.get(widgetId);
        if (WidgetTemplate.isValid(oldTemplate) && oldTemplate.isEquals(template)) {//内存已经保存一致，不需要再次保存文件
            AromeExtLogger.info("AromeExt_Client", "[AromeTemplateCache] save has template cache");
        } else {
            try {
                // Memory is updated before any disk work, so lookups see the new template even if
                // the write fails.
                TEMPLATE_CACHE.put(widgetId, template);
                String fileName = template.getVersion();
                // Only the version is compared, so a template that changes URL or MD5 but keeps
                // its version updates memory alone.
                if (!TextUtils.equals(fileName, FILE_CACHE.get(widgetId))) {
                    FILE_CACHE.put(widgetId, fileName);
                    saveTemplateToLocalFile(template, fileName);//本地新建文件保存
                } else {
                    AromeExtLogger.info("AromeExt_Client", "[AromeTemplateCache] save has file cache, only save template");
                }
            } catch (Exception e) {
                AromeExtLogger.error("AromeExt_Client", "[AromeTemplateCache] save error:", e);
            }
        }
    }

    /**
     * Replaces any file of the same name and records it in FILE_CACHE once both lines are written;
     * being synchronized with the reader, a read never sees this method's file half written.
     */
    private synchronized void saveTemplateToLocalFile(WidgetTemplate template, String fileName) {
        BufferedWriter bw = null;
        try {
            File widgetIdDir = new File(getCachePath(), PATH + File.separator + template.getId());
            if (!widgetIdDir.exists()) {
                widgetIdDir.mkdirs();
            }
            File file = new File(widgetIdDir, fileName);
            if (file.exists()) {
                file.delete();
            }
            bw = new BufferedWriter(new FileWriter(file.getPath()));
            bw.write(template.getPackageUrl());
            bw.newLine();
            bw.write(template.getMD5());
            FILE_CACHE.put(template.getId(), fileName);
            AromeExtLogger.info("AromeExt_Client", "[AromeTemplateCache] save to local widgetId:" + template.getId() + " version:" + template.getVersion());
        } catch (Throwable throwable) {
            // The file is not on disk, so it is not recorded either; a later save that gets past
            // the memory check writes it again.
            FILE_CACHE.remove(template.getId());
            AromeExtLogger.error("AromeExt_Client", "[AromeTemplateCache] save to local error:", throwable);
        } finally {
            closeQuietly(bw);
        }
    }

    /**
     * Orders newest first by swapping the arguments to Long.compare; a file whose time cannot be
     * read reports 0 and sorts last.
     */
    private void sortFilesByModified(List<File> files) {
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                return Long.compare(file2.lastModified(), file1.lastModified());
            }
        });
    }

    /**
     * Keeps only subdirectories; gives null for a null argument, and listFiles itself gives null
     * when the path is not a readable directory.
     */
    private File[] getDirs(File widgetIdDir) {
        if (widgetIdDir == null) {
            return null;
        }
        return widgetIdDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
    }

    /**
     * Same as getDirs but keeps only regular files.
     */
    private File[] getFiles(File widgetIdDir) {
        if (widgetIdDir == null) {
            return null;
        }
        return widgetIdDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });
    }

    /**
     * Ignores null and logs, rather than throws, an IOException from close; other exceptions still
     * propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (null != closeable) {
                closeable.close();
            }
        } catch (IOException e) {
            AromeExtLogger.error("AromeExt_Client", "close stream exception", e);
        }
    }
}
