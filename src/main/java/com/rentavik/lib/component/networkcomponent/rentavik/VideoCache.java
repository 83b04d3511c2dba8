/*
 * Downloads videos by URL into a folder on external storage and reports whether a fresh copy is on
 * disk. A single instance is built through initCache or getInstance(Context). cacheVideo marks the
 * url as loading and runs a VideoFetchTask, which calls getResource, then getVideoPath, then
 * downloadVideo. Bytes are streamed into a "_"-prefixed chunk file, which is renamed on success
 * after older files are evicted to respect a configurable size limit. hasFileInCache returns a
 * path only for a finished file younger than the TTL. Setting sCacheDir to null, which happens
 * when the SD card becomes unusable, is the signal that aborts running downloads.
 */
package com.rentavik.lib.component.networkcomponent.rentavik;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.rentavik.lib.network.TimeoutManager;
import com.rentavik.lib.network.request.RequestManager;
import com.rentavik.lib.network.request.SingleHostRequest;
import com.rentavik.lib.service.SdCardWatchingService;
import com.rentavik.lib.service.ServerConfigurationService;
import com.rentavik.lib.util.LoggerExt;
import com.rentavik.lib.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;

/**
 * Cache of video files. It downloads videofiles from server in background mode
 * In special directory placed on SDCard and path to it returns to client of this class
 * Cached files expire after the TTL held by DayBasedCacheTimer.
 * 
 */public final class VideoCache implements IResourse<String>, ServerConfigurationService.IServerConfigurable {
    /* Log tag for this class */
    private static final String TAG = "VideoCache";

    private static final LoggerExt LOG = LoggerExt.getInstance();

    /* 
     * Name of folder where will be stored 
     * video files
     */
    private static final String RENTAVIK_VIDEO_CACHE_DIR_NAME = "rentavikVideoCache";

    /**
     * Time to live of cached video files
     */
    private static final DayBasedCacheTimer CACHE_TIME = new DayBasedCacheTimer(VideoCache.DEFAULT_TIME_TO_LIVE);

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes. This is the starting value of CACHE_SIZE, and configure
     * restores it when the server sends no size.
     */
    private static final int DEFAULT_CACHE_SIZE_LIMIT = 50 * 1024 * 1024;

    /**
     * Limit in bytes for the whole cache directory, read by freeUpSpaceIfNeed. It is atomic
     * because configure may replace it while a download thread is reading it.
     */
    private static final AtomicLong CACHE_SIZE = new AtomicLong(DEFAULT_CACHE_SIZE_LIMIT);

    /**
     * Keys looked up in the server configuration map passed to configure; both values are cast to
     * String.
     */
    private static final String VIDEO_CACHE_TTL = "videocachettl";

    private static final String VIDEO_CACHE_SIZE = "videocachesize";

    /**
     * 51,200 bytes. Downloaded data is buffered up to at least this size before each append to the
     * file, so the file is opened once per chunk rather than once per read.
     */
    private static final int WRITE_CHUNK = 50 * 1024;

    /**
     * Milliseconds, because checkFileExistsAndActual adds it to lastModified: 14,515,200,000 /
     * 86,400,000 = 168 days. As a compile-time constant it is already set when CACHE_TIME,
     * declared above, is built.
     */
    private static final long DEFAULT_TIME_TO_LIVE = 14515200000l;

    /**
     * Directory where all video files are placed
     */
    static volatile File sCacheDir;

    /**
     * Assigned only inside the synchronized initCache; the getInstance methods read it without the
     * lock.
     */
    private static VideoCache sInstance;
    
    /**
     * Urls that are queued or downloading. cacheVideo adds them and VideoFetchTask.makeRequest
     * removes them, and hasFileInCache withholds a path for any url in the set. It is a
     * synchronized set because the caller and the task threads both modify it.
     */
    private static final Set<String> LOADING_FILES = Collections.synchronizedSet(new HashSet<String>());
    
    /**
     * Orders files by lastModified ascending, so freeUpSpaceIfNeed deletes the oldest first.
     */
    private static final Comparator<File> FILE_COMPARATOR = new Comparator<File>() {

        @Override
        public int compare(final File o1, final File o2) {
            long creationTime1 = o1.lastModified();
            long creationTime2 = o2.lastModified();
            // Compares the longs directly instead of subtracting them, so no cast to int can
            // overflow and flip the sign.
            return creationTime1 > creationTime2 ? 1 : (creationTime1 == creationTime2 ? 0 : -1);
        }

    };
    
    /**
     * NOT thread safe
     * Contain external listener of cache
     */
    private IVideoCacheListener mListener;

    /**
     * The constructor registers for server configuration, picks the directory depending on whether
     * the SD card is writable, and then subscribes to SD card state changes so the directory is
     * re-evaluated later.
     */
    private VideoCache(Context context) {
        ServerConfigurationService.addRecipient(this);
        boolean testedResult = Utils.canWriteToSDCard();
        // The application context is what SDCardListener holds, so no Activity is kept by the
        // static watcher service.
        Context applicationContext = context.getApplicationContext();
        initCacheDir(testedResult, applicationContext);
        SdCardWatchingService.addNotificationListener(new SDCardListener(applicationContext));
    }

    /**
     * The url is marked before the task starts, so hasFileInCache returns null for it from this
     * point until the task's makeRequest finishes.
     */
    public void cacheVideo(String url) {
        LOADING_FILES.add(url);
        VideoFetchTask videoFetchTask = new VideoFetchTask(url, TAG);
        videoFetchTask.execute();
    }

    /**
     * Called at construction and on each SD state change. A null context does nothing, not even
     * clearing sCacheDir. With an unusable card, sCacheDir becomes null, which makes
     * checkInterrupted abort any running download. Finally, leftover "_" chunks are removed.
     */
    static void initCacheDir(boolean isUsable, Context context) {
        if (null != context) {
            if (isUsable) {
                sCacheDir = new File(Environment.getExternalStorageDirectory(), RENTAVIK_VIDEO_CACHE_DIR_NAME);
                LOG.logDebug(TAG, "Video cache directory is : {0}", sCacheDir);
            } else {
                sCacheDir = null;
                LOG.logDebug(TAG, "SD card is unavalable, video precache is disabled.");
            }
            createCacheDirectoryIfNeed();
            removeChunks();
        }
    }

    public File getCacheDir() {
        return sCacheDir;
    }

    /**
     * Deletes only regular files whose names start with "_". listFiles returns null if the
     * directory is missing or unreadable, and that case is skipped.
     */
    private static synchronized void removeChunks() {
        if (sCacheDir != null) {
            File[] filesToDelete = sCacheDir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(final File dir, final String name) {
                    return name.startsWith("_"); // Magic symbol '_' means, that file is a chunk, used to prevent
                                                 // working with incompleted file, if thread was corrupted
                }
            });

            if (filesToDelete != null && filesToDelete.length != 0) {
                for (File file : filesToDelete) {
                    if (!file.isDirectory()) {
                        LOG.logDebug(TAG, "Erasing corrupted video file  {0}", file);
                        if (!file.delete()) {
                            LOG.logError(TAG, "Failed to erase corrupted video file  {0}", file);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the absolute path of a finished, unexpired file, or null. The name is the decimal
     * url.hashCode(), for example "-1234567" for a negative hash. As a side effect, a file older
     * than the TTL is deleted.
     */
    public String hasFileInCache(String url) throws IllegalStateException {
        String result = null;
        if (null == sCacheDir) {
            LOG.logInfo(TAG, "SD card is unavailable.");
        } else {
            String filename = String.valueOf(url.hashCode());
            createCacheDirectoryIfNeed();
            File outputFile = new File(sCacheDir, filename);
            boolean exists = checkFileExistsAndActual(outputFile, url);
            if (exists && !LOADING_FILES.contains(url)) {
                LOG.logInfo(TAG, "Video {0} exists in file cache.", url);
                result = outputFile.getAbsolutePath();
            }
        }
        return result;
    }

    private static void createCacheDirectoryIfNeed() {
        if (sCacheDir != null && !sCacheDir.exists()) {
            sCacheDir.mkdirs();
        }
    }

    /**
     * Returns nothing despite its name. It downloads into "_<hash>" and renames to "<hash>" on
     * success. Every exception is logged and swallowed, and notifyEnd then runs whether the
     * download succeeded or failed. When sCacheDir is null, nothing is downloaded and no
     * notification is sent.
     */
    private void getVideoPath(final String url) {
        if (null == sCacheDir) {
            LOG.logInfo(TAG, "SD card is unavailable.");
        } else {
            // For a hash of 12345 the chunk is "_12345", and substring(1) below turns it into
            // "12345", the name hasFileInCache looks for.
            String filename = "_" + url.hashCode();
            createCacheDirectoryIfNeed();
            File outputFile = new File(sCacheDir, filename);

            try {
                LOG.logInfo(TAG, "Waiting turn to load video {0}...", url);
                downloadVideo(url, outputFile);
                outputFile = rename(outputFile, outputFile.getName().substring(1)); // remove first "_"
                LOG.logInfo(TAG, "{0} {1}KB loaded.", url, outputFile.length() / 1024);
            } catch (SocketTimeoutException e) {
                LOG.logError(TAG, "Could not read video data in specified {0} timeout!", TimeoutManager
                        .getConnectTimeout());
            } catch (IOException e) {
                LOG.logError(TAG, "IO Exception.\n {0}", Log.getStackTraceString(e));
            } catch (InsufficientSpaceException ise) {
                LOG.logError(TAG, "{0} {1}", url, ise.getMessage());
            } catch (Exception ex) {
                LOG.logError(TAG, Log.getStackTraceString(ex));
            }

            notifyEnd(url);
        }
    }

    public boolean isLoadingNow(final String url) {
        return LOADING_FILES.contains(url);
    }

    /**
     * Synchronized on the instance, so downloads run one at a time and other task threads block
     * here, which is the "waiting turn" in the log. IOException and InsufficientSpaceException go
     * to the caller, while InterruptedException is handled here.
     */
    private synchronized void downloadVideo(final String url, final File outputFile) throws ClientProtocolException,
            IOException, InsufficientSpaceException {

        InputStream in = null;
        try {
            LOG.logInfo(TAG, "Video {0} is loading from internet.", url);
            // A chunk left by an earlier failed download of this url is not appended to.
            outputFile.delete();
            // The listener hears downloadStarted before the request is made; downloadFinished
            // comes from getVideoPath.
            notifyStart(url);
            checkInterrupted();
            HttpEntity entity = Utils.makeGetRequest(url).getEntity();

            // HttpEntity reports a negative length when the size is unknown. With -1, neither
            // freeUpSpaceIfNeed nor hasEnoghSpaceOnSd rejects the download, and the final size
            // check is skipped.
            long contentLength = entity.getContentLength();
            LOG.logInfo(TAG, "{0} size: {1} bytes.", url, contentLength);

            prepareSpace(entity, contentLength);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(WRITE_CHUNK);
            in = entity.getContent();
            // 10 KiB per read, so five full reads (5 × 10,240 = 51,200) reach WRITE_CHUNK.
            byte[] buffer = new byte[1024 * 10];
            int len = 0;
            while ((len = in.read(buffer)) > 0) {
                // Checked on every read, so removing the SD card stops the download within one
                // buffer.
                checkInterrupted();
                baos.write(buffer, 0, len);
                if (baos.size() >= WRITE_CHUNK) {
                    writeToSd(outputFile, baos);
                }
            }

            if (baos.size() != 0) {
                // Writing the tail of the buffer that did not fill a whole WRITE_CHUNK
                writeToSd(outputFile, baos);
            }

            // Final check - evaluating downloaded file size with reported, where the server gave one.
            if (contentLength >= 0 && outputFile.length() != contentLength) {
                throw new InterruptedException("Downloaded filesize is incorrect! Source file size:" + contentLength
                        + ", downloaded file size: " + outputFile.length());
            }

        } catch (InterruptedException e) {
            // Cancellation and size mismatch both end here and remove the partial file.
            // IOException and InsufficientSpaceException propagate to getVideoPath, which logs the
            // error and leaves the chunk to the next download of the url or to removeChunks.
            LOG.logInfo(TAG, "{0}\n video url: {1}", e.getMessage(), url);
            if (outputFile.delete()) {
                LOG.logDebug(TAG, "Deleted incomplete video file {0}", outputFile);
            } else {
                LOG.logDebug(TAG, "Could not delete incompleted video file {0}", outputFile);
            }
        } finally {
            Utils.closeStream(in);
        }
    }

    private void notifyStart(String url) {
        LOG.logDebug(TAG, "Start downloading notification: {0}", url);
        if (null != mListener) {
            mListener.downloadStarted(url);
        }
    }

    private void notifyEnd(String url) {
        LOG.logDebug(TAG, "End downloading notification: {0}", url);
        if (null != mListener) {
            mListener.downloadFinished(url);
        }
    }

    private static void prepareSpace(final HttpEntity entity, long contentLength) throws InsufficientSpaceException,
            InterruptedException {
        checkInterrupted();
        freeUpSpaceIfNeed(contentLength);

        hasEnoghSpaceOnSd(entity);
    }

    /**
     * Opens the file in append mode on each call, so the file grows chunk by chunk. The buffer is
     * reset only after a successful write, and the stream is closed even when the write throws.
     */
    private static void writeToSd(final File outputFile, ByteArrayOutputStream baos) throws FileNotFoundException,
            IOException, InterruptedException {
        checkInterrupted();
        FileOutputStream fos = new FileOutputStream(outputFile, true);
        try {
            fos.write(baos.toByteArray());
            baos.reset();
        } finally {
            fos.close();
        }
    }

    /**
     * Measures free space at the external storage root, where the cache folder lives. The long
     * casts matter: 4096-byte blocks × 1,000,000 blocks is 4,096,000,000, which is beyond int
     * range.
     */
    private static void hasEnoghSpaceOnSd(HttpEntity entity) throws InsufficientSpaceException {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        if (entity.getContentLength() > bytesAvailable) {
            throw new InsufficientSpaceException(
                    "Not enough space on sd card to precache video file. File size: "
                            + entity.getContentLength() / 1024 + " KB, available: " + bytesAvailable / 1024 + " KB.");
        }
    }

    /**
     * Returns dest whether or not renameTo succeeded; the boolean result is not checked.
     */
    private static File rename(final File origFile, final String newName) {
        File dest = new File(sCacheDir, newName);
        origFile.renameTo(dest);
        return dest;
    }

    /**
     * Example: with a 50 MiB limit, a 45 MiB directory and a 10 MiB file, toFree is 5 MiB, and the
     * oldest finished files are deleted until at least 5 MiB is released. "_" chunks count toward
     * the directory size but are never deleted here. If every candidate is removed without
     * reaching toFree, the method still returns normally.
     */
    private static void freeUpSpaceIfNeed(long bytesToWrite) throws InsufficientSpaceException, InterruptedException {
        long currentCacheSize = CACHE_SIZE.get();

        if (bytesToWrite > currentCacheSize) {
            throw new InsufficientSpaceException("File is too big to fit cache limit");
        }
        long totalCacheSize = dirSize(sCacheDir);
        final long toFree = totalCacheSize + bytesToWrite - currentCacheSize;
        if (toFree > 0) {
            checkInterrupted();
            File[] writtenFiles = sCacheDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return !name.startsWith("_"); // "_" start symbol means, that it is not completely loaded.
                }

            });
            List<File> fileList = Arrays.asList(writtenFiles);
            // oldest cached files first
            Collections.sort(fileList, FILE_COMPARATOR);
            long releasedBytes = 0;
            LOG.logDebug(TAG, "Cleaning up oldest cached video to free up space to cache new file...");
            for (File file : fileList) {
                if (file.isFile()) {
                    long length = file.length();
                    LOG.logDebug(TAG, "File: {0}, size {1}", file.getAbsolutePath(), length);
                    if (!file.delete()) {
                        LOG.logWarning(TAG, "Could not delete cached video file {0}", file);
                    } else {
                        releasedBytes += length;
                        LOG.logDebug(TAG, "Deleted cached video file {0}", file);
                    }
                    LOG.logDebug(TAG, "Fred up {0}, need to free: {1}", releasedBytes, toFree);
                    // Only what was deleted counts as freed.
                    if (releasedBytes >= toFree) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Recursively sums file lengths, including subdirectories; a null directory counts as 0.
     */
    private static long dirSize(File file) {
        long result = 0;
        if (file != null) {
            File fileList[] = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    result += dirSize(fileList[i]);
                } else {
                    result += fileList[i].length();
                }
            }
        }
        return result;
    }

    /**
     * Despite its name, this does not check thread interruption. A null sCacheDir, set by
     * initCacheDir when the card is unusable, is what aborts the download.
     */
    private static void checkInterrupted() throws InterruptedException {
        if (sCacheDir == null) {
            throw new InterruptedException("Video downloading thread interrupted.");
        }
    }
    
    /**
     * A file is current while now < lastModified + TTL. lastModified is read before the existence
     * check and gives 0 for a missing file, and the creationDate != 0 guard skips deleting a stale
     * file whose timestamp reads as 0.
     */
    private static boolean checkFileExistsAndActual(File file, String url) {
        long creationDate = file.lastModified();
        boolean exists = file.exists();
        if (exists) {
            if(System.currentTimeMillis() < creationDate + CACHE_TIME.get()) {
                return true;
            } else {
                if (creationDate != 0 && !file.delete()) {
                    LOG.logDebug(TAG, "Could not delete state video file  ''{0}''. Temp directory is {1}", file,
                            sCacheDir);
                }
            }
        } else {
            LOG.logDebug(TAG, "No cached video file for {0} url.", url);
        }
        return false;


    }


    /**
     * Runs a download only when RequestManager reports online and the task is not aborted. The
     * download calls the outer instance's getResource and therefore blocks on downloadVideo's
     * lock.
     */
    private final class VideoFetchTask extends SingleHostRequest<Void> {

        private VideoFetchTask(String videoUrl, String tag) {
            super(videoUrl, tag);
        }

        @Override
        protected String makeRequest() {
            // The url leaves LOADING_FILES whether or not a download was attempted, so that an
            // offline or aborted task does not keep it marked as loading.
            if (RequestManager.isOnline() && !isAborted()) {
                setWorkerThread(Thread.currentThread());
                getResource(getUri());
            }
            LOADING_FILES.remove(getUri());
            return null;
        }

    }

    /**
     * The context is held weakly, so once it is collected get() yields null and initCacheDir
     * ignores the notification.
     */
    private static final class SDCardListener implements SdCardWatchingService.IWatcherNotificator {

        private final WeakReference<Context> mAppContext;

        private SDCardListener(Context appContext) {
            mAppContext = new WeakReference<Context>(appContext);
        }

        @Override
        public void notifySdCardStateChanged(boolean isUsable) {
            VideoCache.initCacheDir(isUsable, mAppContext.get());
        }

    }

    /**
     * Signals that a file exceeds the cache limit or the free space on the card. The message is
     * kept in its own field and returned by the overridden getMessage.
     */
    private static final class InsufficientSpaceException extends Exception {

        private static final long serialVersionUID = 7474804330225465429L;

        private final String mMessage;

        private InsufficientSpaceException(String cause) {
            mMessage = cause;
        }

        @Override
        public String getMessage() {
            return mMessage;
        }
    }

    /**
     * Synchronized and idempotent, so only the first call's context is used.
     */
    static synchronized void initCache(final Context ctxt) {
        if (null == sInstance) {
            sInstance = new VideoCache(ctxt);
        }
    }

    /**
     * Returns null, with a warning, if initCache has never run.
     */
    public static VideoCache getInstance() {
        if (null == sInstance) {
            LOG.logWarning(TAG, "Video cache is not initialized! Call VideoCache.initCache first!");
        }
        return sInstance;
    }

    /**
     * The unsynchronized null check is only a shortcut; initCache checks again under the class
     * lock, so concurrent callers still get one instance.
     */
    public static VideoCache getInstance(Context currentContext) {
        if (null == sInstance) {
            LOG.logWarning(TAG, "Video cache is not initialized. Initializing...");
            initCache(currentContext);
        }
        return sInstance;
    }

    /**
     * Downloads synchronously and always returns null; the path is obtained later through
     * hasFileInCache.
     */
    @Override
    public String getResource(String resourceId) {
        getVideoPath(resourceId);
        return null;
    }

    /**
     * @return the listener
     */
    public IVideoCacheListener getListener() {
        return mListener;
    }

    /**
     * @param listener
     *            the listener to set
     */
    public void setListener(IVideoCacheListener listener) {
        this.mListener = listener;
    }

    /**
     * The TTL value is forwarded even when it is absent (null). A missing size resets the limit to
     * the 50 MiB default instead of keeping the previous value.
     */
    @Override
    public void configure(Map<String, Object> configurationData) {
        LOG.logDebug(TAG, "Confuiring VideoCache with params: {0}", configurationData);
        String newValue = (String) configurationData.get(VIDEO_CACHE_TTL);
        CACHE_TIME.setNewTTLValue(newValue);

        newValue = (String) configurationData.get(VIDEO_CACHE_SIZE);
        if (newValue != null) {
            tryToSetNewCacheSize(newValue);
        } else {
            LOG.logInfo(TAG, "No value for cache in config from server, setting default value {0}bytes",
                    DEFAULT_CACHE_SIZE_LIMIT);
            CACHE_SIZE.set(DEFAULT_CACHE_SIZE_LIMIT);
        }
    }
    
    
    private void tryToSetNewCacheSize(String newValue) {
        // Values are read as whole megabytes, so "20" gives 20 * 1024 * 1024 bytes. Negative or
        // unparsable values keep the current limit.
        Integer newCacheValue = Utils.getIntValue(newValue, -1);
        if (newCacheValue >= 0) {
            // 1024L makes the product long, so for example 3000 MB gives 3,145,728,000 bytes
            // without int overflow.
            CACHE_SIZE.set(newCacheValue * 1024L * 1024);
            LOG.logInfo(TAG, "New value for video cache size was set {0} MB.", newCacheValue);
        } else {
            LOG.logWarning(TAG, "Invalid new value for video cache size {0}, ignoring.", newValue);
        }
    }


    @Override
    public boolean isConstantRecepient() {
        return true;
    }

    /**
     * The value is in milliseconds, as used in checkFileExistsAndActual.
     */
    public static Long getTTL() {
        return CACHE_TIME.get();
    }

    /**
     * downloadStarted comes from downloadVideo and downloadFinished from getVideoPath, both on the
     * thread running the download. downloadFinished also follows a failure.
     */
    public interface IVideoCacheListener {
        void downloadStarted(String url);

        void downloadFinished(String url);
    }
    
}
