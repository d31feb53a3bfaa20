/*
 * Keeps locally cached help content in step with a server and publishes readiness through static
 * flags. The content is a text file plus zip archives under a .content_hm folder on external
 * storage. updateKnowledge and updateAnimation build parallel arrays of content, state and zip
 * URLs, each holding a preferred entry and a fallback, and pass them to loadWithFallback.
 * loadWithFallback backs up the local state file, downloads the state files and compares first
 * lines to decide whether zips must be fetched. Zip downloads go through downloadWithRetry, which
 * shares the urlIndex and retryCount counters. ContentDownloadTask writes each body to its
 * mirrored local path, unzips archives and reports a code.
 */
package app.content.update;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.ByteArrayBuffer;

import app.util.NetworkUtils;

/**
 * Results are kept in static fields, so flags set by one instance are seen by every other instance
 * and by isKnowledgeReady and isAnimationReady.
 */
public class ContentUpdater {

    /**
     * Locale
     */
    protected Locale locale;
    /**
     * Language Code
     */
    private String languageCode;

    /**
     * Context
     */
    public Context context = null;

    public ContentUpdater(Context context) {
        this.context = context;
        // The device locale is captured once here; each update call turns it into a language code
        // through toLanguageCode.
        locale = context.getResources().getConfiguration().locale;
        // Starts as the US English code; updateKnowledge and updateAnimation overwrite it.
        languageCode = Locale.US.getLanguage();
        // Installs defaultListener, which is the only listener ever set, so the listener checks in
        // loadWithFallback always find one.
        this.initListener();
    }

    /**
     * Notified from the state-download callback in loadWithFallback after that callback has
     * settled the flags for a content type.
     */
    public interface UrlResolveListener {
        /**
         * Called when the state file download has been handled.
         *
         * @param resolvedUrl content URLs that were checked
         * @param syncedUrl   state URL that was downloaded, may be null
         * @param type        content type given to loadWithFallback
         */
        void onUrlResolved(URL[] resolvedUrl, URL syncedUrl, int type);
    }

    /**
     * The url passed back is the task's inherited URL, which callers match by string against their
     * URL arrays.
     */
    public interface DownloadCallback {
        /**
         * @param code   0 on success, -1 on failure
         * @param result downloaded bytes
         * @param url    downloaded URL
         */
        void onDownloadFinished(int code, ByteArrayBuffer result, URL url);
    }


    /**
     * Set by updateAnimation and cleared on the type 0 paths of loadWithFallback and
     * downloadWithRetry; type 0 is the type that updateAnimation passes.
     */
    public boolean animationLoading = false;
    /**
     * Set by updateKnowledge and cleared on the type 1 paths; callbacks start updateKnowledge only
     * while this is false.
     */
    public boolean knowledgeLoading = false;


    private UrlResolveListener listener;

    /**
     * Records an index only while isKnowledgeReady is true; type 0 writes knowledgeIndex and type
     * 1 writes animationIndex.
     */
    private UrlResolveListener defaultListener = new UrlResolveListener() {
        @Override
        public void onUrlResolved(URL[] resolvedUrl, URL syncedUrl,
                                  int type) {
            if (isKnowledgeReady()) {
                for (int i = 0; i < 2; i++) {
                    // The state URL is compared by string with the first two content URLs; a null
                    // syncedUrl or no match changes nothing.
                    if (syncedUrl != null && resolvedUrl[i].toString().equals(syncedUrl.toString())) {
                        if (type == 0) {
                            knowledgeIndex = i;
                        } else if (type == 1) {
                            animationIndex = i;
                        }
                        return;
                    }
                }
            }
        }
    };

    /**
     * Content file available (type 0)
     */
    public static boolean knowledgeAvailable = false;
    /**
     * Zip content synced (type 0)
     */
    public static boolean knowledgeSynced = false;
    /**
     * Synced url index (type 0)
     */
    public static int knowledgeIndex;
    /**
     * Content file available (type 1)
     */
    public static boolean animationAvailable = false;
    /**
     * Zip content synced (type 1)
     */
    public static boolean animationSynced = false;
    /**
     * Synced url index (type 1)
     */
    public static int animationIndex;

    /**
     * Shared cursor into the zip URL arrays. startDownload resets it to 0, allLocalFilesExist sets
     * it to the first missing zip, and downloadWithRetry moves it while chaining downloads. As an
     * instance field, it is shared by overlapping updates.
     */
    private int urlIndex = 0;
    /**
     * Counts failures in downloadWithRetry; it is reset to 0 only when a type 0 chain moves on to
     * another animation zip.
     */
    private int retryCount = 0;

    /**
     * Filled only by updateAnimation, before that method calls loadWithFallback; downloadWithRetry
     * reads it for type 0.
     */
    private URL[] animationZipUrls;

    /**
     * resolvedUrl holds the content text files, fileUrl the state files and zipUrl the archives,
     * all indexed alike with the preferred entry at 0. Type 0 writes the knowledge flags and type
     * 1 the animation flags. The method backs up the first local state file it finds. Offline, it
     * settles the flags from local zips; otherwise it downloads the state files and decides in the
     * callback whether zips are needed.
     */
    private void loadWithFallback(final URL[] resolvedUrl, final URL[] fileUrl, final URL[] zipUrl, final int type) {
        int i = 0;
        File checkFile = null;
        for (; i < 2; i++) {

            // Example: a state URL ending in faq_v2/de/knowledge_state_de.txt maps to
            // .content_hm/de/knowledge_state_de.txt, and its backup to
            // .content_hm/de/knowledge_state_de_back.txt.
            checkFile = resolveLocalFile(context, fileUrl[i].toString(), true);
            File backupFile = new File(checkFile.getAbsolutePath().replace(".txt", "_back.txt"));
            if (!checkFile.exists()) {
                continue;
            }

            try {
                // The backup holds the old state so the callback can compare it with the freshly
                // downloaded one; a copy failure is ignored.
                copyFile(checkFile, backupFile);
            } catch (IOException e) {

            }

            break;
        }
        // no local state file found
        if (i >= 2) {
            // -1 marks that no local state exists; both the offline branch and the failure
            // handling then skip the local zip search.
            i = -1;
        }
        // Offline with a local state file, the first local zip from that index on is marked
        // available and synced without contacting the server. Offline without a state file still
        // falls through to the download.
        if (!NetworkUtils.isNetworkAvailable(context) && i != -1) {
            for (; i < 2; i++) {
                if (!resolveLocalFile(context, zipUrl[i].toString(), true).exists()) {
                    continue;
                }

                if (type == 0) {
                    knowledgeAvailable = true;
                    knowledgeSynced = true;
                    knowledgeIndex = i;

                } else if (type == 1) {
                    animationAvailable = true;
                    animationSynced = true;
                    animationIndex = i;
                }
                break;
            }

            if (type == 0) {
                animationLoading = false;
            } else if (type == 1) {
                knowledgeLoading = false;
            }
            return;
        }
        // Copied into a final local so the anonymous callback can read the index of the state file
        // found before the download.
        final int failedIndex = i;

        // Downloads both state files; startDownload resets urlIndex to 0 first, and url in the
        // callback tells which state file the task handled.
        startDownload(new DownloadCallback() {
            @Override
            public void onDownloadFinished(int code, ByteArrayBuffer result, URL url) {
                // On failure, the local zip search from the found index is repeated as in the
                // offline case, and type 0 also starts a knowledge update when none is marked
                // running. The listener is then notified at the end.
                if (code < 0) {
                    if (failedIndex != -1) {

                        for (int i = failedIndex; i < 2; i++) {
                            if (!resolveLocalFile(context, zipUrl[i].toString(), true).exists()) {
                                continue;
                            }

                            if (type == 0) {
                                knowledgeAvailable = true;
                                knowledgeSynced = true;
                                knowledgeIndex = i;

                                if (!knowledgeLoading) {
                                    updateKnowledge();
                                }
                            } else if (type == 1) {
                                animationAvailable = true;
                                animationSynced = true;
                                animationIndex = i;
                            }
                            break;
                        }
                    }
                } else if (url == null || TextUtils.isEmpty(url.toString())) {

                } else {
                    // Finds which state URL was downloaded; an unmatched URL falls back to index
                    // 0, the preferred entry.
                    int index = 0;

                    for (; index < 2; index++) {
                        if (url.toString().equals(fileUrl[index].toString())) {
                            break;
                        }
                    }
                    if (index >= 2) {
                        index = 0;
                    }

                    // contentFile stays null when no content URLs were given.
                    File contentFile = resolvedUrl == null ? null : resolveLocalFile(context, resolvedUrl[index].toString(), true);
                    File zipFile = resolveLocalFile(context, zipUrl[index].toString(), true);

                    // Resolved without creating folders; the task has already written the
                    // downloaded state to this same mirrored path.
                    File stateFile = resolveLocalFile(context, url.toString(), false);
                    File backupFile = new File(stateFile.getAbsolutePath().replace(".txt", "_back.txt"));

                    // If any zip is missing locally, the backup is dropped so the comparison below
                    // cannot skip the zip download. allLocalFilesExist also leaves urlIndex at the
                    // first missing zip.
                    if (!allLocalFilesExist(zipUrl)) {
                        backupFile.delete();
                    }

                    // true means the content counts as not available; it turns false only when the
                    // new state's first line equals the backup's.
                    boolean updateFlagFlat = true;

                    if (backupFile.exists()) {

                        // sameFirstLine also deletes the backup after a comparison that did not
                        // throw.
                        if (sameFirstLine(stateFile, backupFile, true)) {
                            updateFlagFlat = false;
                        } else {
                            backupFile.delete();
                        }
                    }

                    // The sync decision starts from the same comparison; each flag is then forced
                    // back to true if its local file is missing.
                    boolean syncFlagFlat = updateFlagFlat;

                    // Example: an unchanged state with no local content text gives update true,
                    // while sync can stay false.
                    if (!updateFlagFlat && !contentFile.exists()) {
                        updateFlagFlat = true;
                    }

                    if (!syncFlagFlat && !zipFile.exists()) {
                        syncFlagFlat = true;
                    }

                    // When zips are needed, zipUrl[urlIndex] is fetched, where urlIndex is 0 or
                    // the first missing zip. Example: with six zip URLs and the third missing,
                    // zipUrl[2] is fetched and urlIndex becomes 3, which a type 0 chain continues
                    // from. The listener is not notified on this path.
                    if (syncFlagFlat) {
                        if (type == 0 || type == 1) {
                            downloadWithRetry(type, zipUrl[urlIndex]);
                            urlIndex++;
                        }
                        return;
                    } else {
                        // syncFlagFlat is false on this branch, so the synced flag always becomes
                        // true, while availability follows updateFlagFlat.
                        if (type == 0) {
                            animationLoading = false;
                        } else if (type == 1) {
                            knowledgeLoading = false;
                        }
                        if (listener != null) {
                            if (type == 0) {
                                knowledgeAvailable = updateFlagFlat ? false : true;
                                knowledgeSynced = syncFlagFlat ? false : true;
                                if (!knowledgeLoading) {
                                    updateKnowledge();
                                }
                            } else if (type == 1) {
                                animationAvailable = updateFlagFlat ? false : true;
                                animationSynced = syncFlagFlat ? false : true;
                            }

                            listener.onUrlResolved(resolvedUrl, url, type);
                        }
                        return;
                    }

                }
                // Reached after a failed download or a success without a URL.
                if (listener != null) {
                    listener.onUrlResolved(resolvedUrl, url, type);
                }
                return;
            }
        }, fileUrl);

    }

    /**
     * Reads the whole file. A single-byte read detects end of file, then all bytes reported as
     * available are pulled in chunks before the next single-byte read. Returns null if the file
     * cannot be opened, and the bytes read so far if a later read fails.
     */
    public static ByteArrayBuffer readFile(File file) {
        ByteArrayBuffer bArrayBuffer = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            bArrayBuffer = new ByteArrayBuffer(5000);

            while (true) {
                int current = bis.read();

                if (current != -1) {
                    bArrayBuffer.append((byte) current);

                    int cnt = bis.available();
                    while (cnt > 0) {
                        byte[] bytes = new byte[cnt];
                        int l = bis.read(bytes, 0, cnt);
                        bArrayBuffer.append(bytes, 0, l);
                        cnt = bis.available();
                    }
                } else {
                    return bArrayBuffer;
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bArrayBuffer;
    }

    /**
     * Check if all files defined by the URLs exist locally
     *
     * @param urls
     * @return true if all exist; otherwise the first missing index is stored in urlIndex
     */
    private boolean allLocalFilesExist(URL[] urls) {
        // An empty array gives true; no folders are created while checking.
        for (int i = 0; i < urls.length; i++) {
            if (!resolveLocalFile(context, urls[i].toString(), false).exists()) {
                urlIndex = i;
                return false;
            }
        }
        return true;
    }

    /**
     * Resolve file to local device
     */
    public static File resolveLocalFile(Context context, String urlStr,
                                        boolean createDirs) {
        final int offset = 7; // lengths of "faq_hm/" / "faq_v2/"
        StringBuffer urlBuffer = new StringBuffer(urlStr);
        int ivPath = urlBuffer.indexOf("faq_hm/");
        // Only one marker is used, with faq_hm/ tried first. Example: a URL ending in
        // faq_v2/de/knowledge_de.zip leaves de/knowledge_de.zip. With neither marker present, the
        // full URL string is kept and split as a path.
        if (ivPath != -1 || (ivPath = urlBuffer.indexOf("faq_v2/")) != -1) {
            urlBuffer.delete(0, ivPath + offset); // drop everything up to and
            // including faq_hm/ or faq_v2/
        }

        File target = null;
        try {
            String status = Environment.getExternalStorageState();
            // Only the removed state returns null; every other storage state goes on.
            if (status.equals(Environment.MEDIA_REMOVED))
                return null;

            // API 19 and later use the Documents folder in the app's external files storage; older
            // versions use the shared external storage root.
            if (Build.VERSION.SDK_INT >= 19) {
                target = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            } else {
                target = Environment.getExternalStorageDirectory();
            }

            List<String> pathFrags = new ArrayList<String>(Arrays.asList(urlBuffer.toString().split("/")));

            // Every local path lives under .content_hm, so de/knowledge_de.zip becomes
            // base/.content_hm/de/knowledge_de.zip.
            pathFrags.add(0, ".content_hm");


            // Folders are created one level at a time, each after its parent, and only when
            // createDirs is set; the last fragment is the file name and is not created here.
            for (int i = 0; i < pathFrags.size() - 1; i++) {
                target = new File(target, pathFrags.get(i));
                if (createDirs && !target.exists()) {
                    target.mkdir();
                }
            }
            target = new File(target, pathFrags.get(pathFrags.size() - 1));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return target;
    }

    /**
     * Transfers the whole input through file channels; the output is truncated and overwritten.
     */
    private void copyFile(File input, File output) throws IOException {
        FileInputStream fis = new FileInputStream(input);
        FileOutputStream fos = new FileOutputStream(output);
        FileChannel src = fis.getChannel();
        FileChannel dst = fos.getChannel();
        src.transferTo(0, src.size(), dst);
        fis.close();
        fos.close();
    }

    /**
     * Failures are retried up to three times with the same URLs. For type 0, each finished or
     * exhausted download moves on to animationZipUrls[urlIndex] until urlIndex passes 5, the last
     * of its six entries. When the chain ends, the method records the synced index, clears the
     * loading flag and may start a knowledge update.
     */
    private void downloadWithRetry(final int type, URL... urls) {
        runDownload(new DownloadCallback() {
            @Override
            public void onDownloadFinished(int code, ByteArrayBuffer result, URL url) {
                // When urlIndex is at least 1, the decrement and the increment after the retry
                // cancel out. Example: 3 becomes 2, the retry starts, then it is 3 again and
                // retryCount rises by one. From 0, it ends at 1.
                if (code < 0 && retryCount < 3) {
                    if (urlIndex >= 1) {
                        urlIndex--;
                    }
                    if (urlIndex <= 5) {
                        downloadWithRetry(type, urls);
                        urlIndex++;
                        retryCount++;
                        return;
                    }
                } else if (code < 0 && retryCount >= 3) {
                    if (type == 0 && urlIndex <= 5) {
                        downloadWithRetry(type, animationZipUrls[urlIndex]);
                        urlIndex++;
                        retryCount = 0;
                    }
                    return;
                } else if (code >= 0) {
                    // A success for type 0 continues with the next animation zip while urlIndex is
                    // between 1 and 5. After the zip at index 5, urlIndex is 6 and the chain falls
                    // through to the bookkeeping below.
                    if (type == 0 && urlIndex != 0 && urlIndex <= 5) {
                        downloadWithRetry(type, animationZipUrls[urlIndex]);
                        urlIndex++;
                        retryCount = 0;
                        return;
                    }

                    // The finished URL is compared by string with the passed URLs to store the
                    // synced index.
                    for (int i = 0; i < 2; i++) {
                        if (url != null && urls[i].toString().equals(url.toString())) {
                            if (type == 0) {
                                knowledgeSynced = true;
                                knowledgeIndex = i;
                            } else if (type == 1) {
                                animationSynced = true;
                                animationIndex = i;
                            }
                            break;
                        }
                    }
                }

                // A knowledge update is started whenever knowledgeLoading is false at this point,
                // including right after a type 1 chain has cleared it.
                if (type == 0) {
                    animationLoading = false;
                } else if (type == 1) {
                    knowledgeLoading = false;
                }

                if (!knowledgeLoading) {
                    updateKnowledge();
                }
            }
        }, urls);
    }

    private void startDownload(DownloadCallback callback, URL... urls) {
        // Makes the zip choice in loadWithFallback start from 0 unless allLocalFilesExist moves
        // it.
        urlIndex = 0;
        runDownload(callback, urls);
    }

    private void runDownload(DownloadCallback callback, URL... urls) {
        // A fresh task is created for each download, each with its own callback.
        ContentDownloadTask task = new ContentDownloadTask(context);
        task.setCallback(callback);
        task.execute(urls);
    }

    /**
     * Chinese locales keep their region with the script tag removed; example: zh_TW_#Hant gives
     * zh_TW. Other locales give only the language, such as de, and a null locale gives en.
     */
    private String toLanguageCode(Locale locale) {
        String code = Locale.US.getLanguage();
        if (locale == null) {
            return code;
        }
        if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            code = locale.toString().replace("_#Hant", "").replace("_#Hans", "");
        } else {
            code = locale.getLanguage();
        }
        return code;
    }

    public static boolean isKnowledgeReady() {
        // Both operands are plain fields, so the non-short-circuit & gives the same result as &&.
        return knowledgeAvailable & knowledgeSynced;
    }

    public static boolean isAnimationReady() {
        return animationAvailable & animationSynced;
    }

    /**
     * Compares only the first line of each file, read in the platform default charset. When
     * shouldDelete is set, file2 is deleted after a comparison that did not throw. An IOException
     * returns false and leaves file2 in place.
     */
    private boolean sameFirstLine(File file1, File file2, boolean shouldDelete) {
        boolean same = false;
        try {
            FileInputStream fis1 = new FileInputStream(file1);
            FileInputStream fis2 = new FileInputStream(file2);
            InputStreamReader isr1 = new InputStreamReader(fis1);
            InputStreamReader isr2 = new InputStreamReader(fis2);
            BufferedReader br1 = new BufferedReader(isr1);
            BufferedReader br2 = new BufferedReader(isr2);

            same = br1.readLine().equals(br2.readLine());

            br1.close();
            br2.close();
            isr1.close();
            isr2.close();
            fis1.close();
            fis2.close();

            if (shouldDelete) {
                file2.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return same;
    }

    private void initListener() {
        this.setListener(this.defaultListener);
    }

    private void setListener(UrlResolveListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the faq_v2 URLs with the device language at index 0 and English at index 1, and runs
     * them as type 1. Example: for de, the state URLs end in de/knowledge_state_de.txt and
     * en/knowledge_state_en.txt, and the zips in de/knowledge_de.zip and en/knowledge_en.zip.
     */
    public void updateKnowledge() {
        try {
            // Marked before the URLs are built; it stays true until a type 1 path clears it.
            knowledgeLoading = true;
            languageCode = toLanguageCode(locale);
            String fileName = String.format("knowledge_%1$s", languageCode);
            Locale usLocale = Locale.US;
            String defaultFileName = String.format("knowledge_%1$s", usLocale.getLanguage());
            URL[] contentUrls = {
                    new URL(String.format("http://www.content.example/app/content/faq_v2/%1$s/%2$s.txt",
                            languageCode, fileName)),
                    new URL(String.format("http://www.content.example/app/content/faq_v2/%1$s/%2$s.txt",
                            usLocale.getLanguage(), defaultFileName))};
            String stateName = String.format("knowledge_state_%1$s", languageCode);
            String defaultStateName = String.format("knowledge_state_%1$s", usLocale.getLanguage());
            loadWithFallback(contentUrls,
                    new URL[]{
                            new URL(String.format("http://www.content.example/app/content/faq_v2/%1$s/%2$s.txt",
                                    languageCode, stateName)),
                            new URL(String.format("http://www.content.example/app/content/faq_v2/%1$s/%2$s.txt",
                                    usLocale.getLanguage(), defaultStateName))},
                    new URL[]{
                            new URL(String.format("http://www.content.example/app/content/faq_v2/%1$s/%2$s.zip",
                                    languageCode, fileName)),
                            new URL(String.format("http://www.content.example/app/content/faq_v2/%1$s/%2$s.zip",
                                    usLocale.getLanguage(), defaultFileName))},
                    1);
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad URL is only logged and
            // knowledgeLoading stays true.
            Log.e("Diabete 101", "URL error", e);
        }
    }

    /**
     * Builds the faq_hm URLs with English in both slots, so index 0 and index 1 name the same
     * file, and runs them as type 0.
     */
    public void updateAnimation() {
        try {
            animationLoading = true;
            languageCode = toLanguageCode(locale);
            String.format("anim_%1$s", languageCode);
            Locale usLocale = Locale.US;
            String defaultFileName = String.format("anim_%1$s", usLocale.getLanguage());
            URL[] contentUrls = {
                    new URL(String.format("http://www.content.example/app/content/faq_hm/%1$s/%2$s.txt",
                            usLocale.getLanguage(), defaultFileName)),
                    new URL(String.format("http://www.content.example/app/content/faq_hm/%1$s/%2$s.txt",
                            usLocale.getLanguage(), defaultFileName))};
            String.format("anim_state_%1$s", languageCode);
            String defaultStateName = String.format("anim_state_%1$s", usLocale.getLanguage());
            URL[] stateUrls = {
                    new URL(String.format("http://www.content.example/app/content/faq_hm/%1$s/%2$s.txt",
                            usLocale.getLanguage(), defaultStateName)),
                    new URL(String.format("http://www.content.example/app/content/faq_hm/%1$s/%2$s.txt",
                            usLocale.getLanguage(), defaultStateName))};
            // The six zips are taken by position: loadWithFallback picks the first through
            // urlIndex, and downloadWithRetry continues up to index 5, matching this array's
            // length.
            animationZipUrls = new URL[]{
                    new URL(String.format("http://www.content.example/app/content/faq_hm/%1$s/3_Setting.zip",
                            usLocale.getLanguage(), defaultFileName)),
                    new URL(String.format("http://www.content.example/app/content/faq_hm/%1$s/2_Bluetooth_Pairing2.zip",
                            usLocale.getLanguage(), defaultFileName)),
                    new URL(String.format("http://www.content.example/app/content/faq_hm/%1$s/2_Bluetooth_Pairing.zip",
                            usLocale.getLanguage(), defaultFileName)),
                    new URL(String.format("http://www.content.example/app/content/faq_hm/%1$s/1_Measurement_KT.zip",
                            usLocale.getLanguage(), defaultFileName)),
                    new URL(String.format("http://www.content.example/app/content/faq_hm/%1$s/1_Measurement.zip",
                            usLocale.getLanguage(), defaultFileName)),
                    new URL(String.format("http://www.content.example/app/content/faq_hm/%1$s/1_instructions.zip",
                            usLocale.getLanguage(), defaultFileName))};
            loadWithFallback(contentUrls, stateUrls, animationZipUrls, 0);
        } catch (IOException e) {
            // A bad URL is only logged, and animationLoading stays true.
            Log.e("Getting Started", "URL error", e);
        }
    }

    /**
     * Saves each downloaded body at the local path mirrored from the inherited url, unpacks zips
     * beside it, and reports 0 or -1 to its callback.
     */
    public static class ContentDownloadTask extends DownloadTask {
        private DownloadCallback callback;

        public ContentDownloadTask(Context context) {
            super(context);
        }

        /**
         * Creates the local folders for the given relative path and returns the folder of its last part.
         */
        private File resolveTargetDir(String path) {
            File target = null;
            try {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
                    return null;

                if (Build.VERSION.SDK_INT >= 19) {
                    target = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                } else {
                    target = Environment.getExternalStorageDirectory();
                }

                // Unlike resolveLocalFile, this always creates the folders and leaves off the last
                // fragment, so callers append the file name themselves.
                List<String> pathFrags = new ArrayList<String>(Arrays.asList(path.split("/")));
                pathFrags.add(0, ".content_hm");

                for (int i = 0; i < pathFrags.size() - 1; i++) {
                    target = new File(target, pathFrags.get(i));
                    if (!target.exists()) {
                        target.mkdir();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return target;
        }

        /**
         * Same prefix stripping as resolveLocalFile; example: a URL ending in
         * faq_hm/en/3_Setting.zip gives en/3_Setting.zip.
         */
        private String relativePath() {
            StringBuffer urlBuffer = new StringBuffer(url.toString());
            int ivPath = urlBuffer.indexOf("faq_hm/");
            if (ivPath != -1 || (ivPath = urlBuffer.indexOf("faq_v2/")) != -1) {
                urlBuffer.delete(0, ivPath + 7);
            }
            return urlBuffer.toString();
        }

        /**
         * Entry names are appended to dir as strings, so dir must end with a separator. Names are
         * decoded as GBK, and entries whose names contain MACOSX or Thumbs are skipped. Any
         * IOException ends extraction with false; the archive itself is left in place.
         */
        private boolean unzip(String dir, String fileName) {
            try {
                FileInputStream fis = new FileInputStream(dir + fileName);
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis), Charset.forName("GBK"));
                byte[] bytes = new byte[1024];
                while (true) {
                    ZipEntry entry = zis.getNextEntry();
                    if (entry == null) {
                        break;
                    }
                    String name = entry.getName();
                    if (!name.contains("MACOSX") && !name.contains("Thumbs")) {
                        File entryFile = new File(dir + name);
                        // Entries whose canonical path falls outside dir are skipped without
                        // writing.
                        if (!isInsideDir(dir, entryFile)) {
                            zis.closeEntry();
                            continue;
                        }
                        if (entry.isDirectory()) {
                            entryFile.mkdirs();
                            continue;
                        }
                        // A file entry whose folder was not created by an earlier directory entry
                        // makes this throw, which ends the whole extraction.
                        FileOutputStream fos = new FileOutputStream(entryFile);
                        while (true) {
                            int read = zis.read(bytes);
                            if (read == -1) {
                                break;
                            }
                            fos.write(bytes, 0, read);
                        }
                        fos.close();
                        zis.closeEntry();
                    }
                }
                zis.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("unzip", e.getMessage().toString());
                return false;
            }
        }

        private boolean isInsideDir(String dir, File file) throws IOException {
            // The trailing separator keeps a sibling folder with the same prefix from passing.
            // Example: with dir /a/en, entry ../en2/x resolves to /a/en2/x, which does not start
            // with /a/en/.
            String basePath = new File(dir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        }

        @Override
        protected void onPostExecute(ByteArrayBuffer result) {
            super.onPostExecute(result);
            DownloadCallback cb;
            // Only a non-empty body is written; a null or empty result reports -1.
            if (result != null && result.length() > 0) {
                String path = relativePath();
                File dir = resolveTargetDir(path);
                try {
                    List<String> pathFrags = new ArrayList<String>(Arrays.asList(path.split("/")));
                    // The last URL fragment is placed inside the folder from resolveTargetDir; an
                    // existing copy is deleted and replaced.
                    File target = new File(dir, pathFrags.get(pathFrags.size() - 1));
                    if (target.exists()) {
                        target.delete();
                    }
                    boolean isZip = target.getAbsolutePath().endsWith(".zip");
                    FileOutputStream fos = new FileOutputStream(target);
                    fos.write(result.toByteArray());
                    fos.close();
                    // unzip's result is not checked, so a failed extraction still reports code 0.
                    if (isZip) {
                        unzip(target.getParent() + "/", target.getName());
                    }
                    DownloadCallback current = this.callback;
                    if (current != null) {
                        current.onDownloadFinished(0, result, url);
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    // An exception whose message contains MALFORMED is still reported as code 0;
                    // other exceptions report -1 below. Upper-casing with Locale.US keeps the
                    // match independent of the device locale.
                    if (e.getMessage().toUpperCase(Locale.US).contains("MALFORMED")) {
                        this.callback.onDownloadFinished(0, result, url);
                        return;
                    }
                    cb = this.callback;
                    if (cb == null) {
                        return;
                    }
                }
            } else {
                cb = this.callback;
                if (cb == null) {
                    return;
                }
            }
            // Single failure report shared by the empty-result and exception paths.
            cb.onDownloadFinished(-1, result, url);
        }

        public void setCallback(DownloadCallback callback) {
            this.callback = callback;
        }
    }

}
