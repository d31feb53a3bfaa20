/*
 * Shows a getting-started screen of six numbered items, one highlighted at a time in a current
 * panel, and opens a FAQ web page for the highlighted item. When the view is created, the fragment
 * either raises an alert (no network or a failed fetch, while ContentUpdater reports knowledge not
 * ready) or loads a text index. It loads that index by downloading and caching it through
 * SaveFaqTask, or by reading the cached copy. parsePageList turns each index line into a local
 * file URL in pageUrls, so line N belongs to item N. The current panel's tag holds the item
 * number; selectAnimation changes it and the click handler uses it to pick the page. The
 * background task writes languageCode and loadFailed, which the parser and the alert check read
 * later.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyrobex.tdlink.hm.R;

import app.content.update.ContentUpdater;
import app.content.update.DownloadTask;
import app.util.NetworkUtils;
import app.util.UiUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class GettingStartedFragment extends Fragment
{
    private ImageButton backButton;
    private TextView titleView;
    private ImageView anim1ImageView;
    private ImageView anim2ImageView;
    private ImageView anim3ImageView;
    private ImageView anim4ImageView;
    private ImageView anim5ImageView;
    private ImageView anim6ImageView;
    private ImageView currentImageView;
    private TextView anim1TextView;
    private RelativeLayout anim1Layout;
    private TextView anim2TextView;
    private RelativeLayout anim2Layout;
    private TextView anim3TextView;
    private RelativeLayout anim3Layout;
    private TextView anim4TextView;
    private RelativeLayout anim4Layout;
    private TextView anim5TextView;
    private RelativeLayout anim5Layout;
    private TextView anim6TextView;
    private RelativeLayout anim6Layout;
    private TextView currentTextView;
    /**
     * The tag of this layout holds the selected item number, 1 to 6, read back through
     * Integer.valueOf(getTag().toString()); selectAnimation writes it and the click handler
     * indexes pageUrls with it.
     */
    private LinearLayout currentLayout;
    /**
     * Language folder segment used in every FAQ URL; loadFaqContent sets it, the download task
     * resets it to "en" when a URL answers 404, and parsePageList reads it when building page
     * paths.
     */
    private String languageCode;
    /**
     * Local file URLs of the item pages in index order, so element tag - 1 belongs to item tag;
     * parsePageList clears it on each call and leaves it empty when given no data.
     */
    private List<String> pageUrls = new ArrayList<String>();
    /**
     * Set by the download task when fetching fails with an I/O or URI error and cleared at the
     * start of each fetch; shouldShowAlert treats true like a missing network.
     */
    private boolean loadFailed;
    private boolean needsNetworkAlert;
    private Locale locale;

    /**
     * Moves the highlight from the item named by the panel's current tag to the item behind
     * viewId. Tags 1 to 5 pick their own icon and any other tag falls to item 6.
     */
    private void selectAnimation(int viewId)
    {
        // The tag must already hold a number before the first item click, since it is parsed
        // before anything else here.
        int tag = Integer.valueOf(currentLayout.getTag().toString());
        ImageView selectedImage;

        switch (tag)
        {
            case 1:
                selectedImage = anim1ImageView;
                break;

            case 2:
                selectedImage = anim2ImageView;
                break;

            case 3:
                selectedImage = anim3ImageView;
                break;

            case 4:
                selectedImage = anim4ImageView;
                break;

            case 5:
                selectedImage = anim5ImageView;
                break;

            default:
                selectedImage = anim6ImageView;
                break;
        }

        // The old highlight is cleared first so only one icon shows as selected once the new one
        // is set below.
        selectedImage.setImageResource(R.drawable.faq_getting_started_icon_unselected);

        // The row layout and the text view of an item lead to the same case, matching the pairs
        // registered in setClickListeners. Example: with tag 2, tapping tv_anim4 unselects
        // anim2ImageView, sets the tag to 4, shows anim4 with faq_get_start_4, and marks
        // anim4ImageView selected.
        switch (viewId)
        {
            case R.id.rl_anim1:
            case R.id.tv_anim1:
                currentLayout.setTag(1);
                currentImageView.setImageResource(R.drawable.anim1);
                currentTextView.setText(R.string.faq_get_start_1);
                selectedImage = anim1ImageView;
                break;

            case R.id.rl_anim2:
            case R.id.tv_anim2:
                currentLayout.setTag(2);
                currentImageView.setImageResource(R.drawable.anim2);
                currentTextView.setText(R.string.faq_get_start_2);
                selectedImage = anim2ImageView;
                break;

            case R.id.rl_anim3:
            case R.id.tv_anim3:
                currentLayout.setTag(3);
                currentImageView.setImageResource(R.drawable.anim3);
                currentTextView.setText(R.string.faq_get_start_3);
                selectedImage = anim3ImageView;
                break;

            case R.id.rl_anim4:
            case R.id.tv_anim4:
                currentLayout.setTag(4);
                currentImageView.setImageResource(R.drawable.anim4);
                currentTextView.setText(R.string.faq_get_start_4);
                selectedImage = anim4ImageView;
                break;

            case R.id.rl_anim5:
            case R.id.tv_anim5:
                currentLayout.setTag(5);
                currentImageView.setImageResource(R.drawable.anim5);
                currentTextView.setText(R.string.faq_get_start_5);
                selectedImage = anim5ImageView;
                break;

            // Reached by rl_anim6 and tv_anim6, and by any other id passed in.
            default:
                currentLayout.setTag(6);
                currentImageView.setImageResource(R.drawable.anim6);
                currentTextView.setText(R.string.faq_get_start_6);
                selectedImage = anim6ImageView;
                break;
        }

        selectedImage.setImageResource(R.drawable.faq_getting_started_icon_selected);
    }

    /**
     * Looks up every view this fragment touches in the inflated layout; it must run before
     * setClickListeners and before any click, since both read the fields assigned here.
     */
    private void bindViews(View view)
    {
        backButton = (ImageButton) view.findViewById(R.id.btn_back);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        currentTextView = (TextView) view.findViewById(R.id.tv_current);
        currentLayout = (LinearLayout) view.findViewById(R.id.ll_current);
        currentImageView = (ImageView) view.findViewById(R.id.iv_current);
        anim1Layout = (RelativeLayout) view.findViewById(R.id.rl_anim1);
        anim1TextView = (TextView) view.findViewById(R.id.tv_anim1);
        anim1ImageView = (ImageView) view.findViewById(R.id.iv_anim1);
        anim2Layout = (RelativeLayout) view.findViewById(R.id.rl_anim2);
        anim2TextView = (TextView) view.findViewById(R.id.tv_anim2);
        anim2ImageView = (ImageView) view.findViewById(R.id.iv_anim2);
        anim3Layout = (RelativeLayout) view.findViewById(R.id.rl_anim3);
        anim3TextView = (TextView) view.findViewById(R.id.tv_anim3);
        anim3ImageView = (ImageView) view.findViewById(R.id.iv_anim3);
        anim4Layout = (RelativeLayout) view.findViewById(R.id.rl_anim4);
        anim4TextView = (TextView) view.findViewById(R.id.tv_anim4);
        anim4ImageView = (ImageView) view.findViewById(R.id.iv_anim4);
        anim5Layout = (RelativeLayout) view.findViewById(R.id.rl_anim5);
        anim5TextView = (TextView) view.findViewById(R.id.tv_anim5);
        anim5ImageView = (ImageView) view.findViewById(R.id.iv_anim5);
        anim6Layout = (RelativeLayout) view.findViewById(R.id.rl_anim6);
        anim6TextView = (TextView) view.findViewById(R.id.tv_anim6);
        anim6ImageView = (ImageView) view.findViewById(R.id.iv_anim6);
    }

    /**
     * Gives the language part used in FAQ URLs: null gives "en", Chinese keeps its region and
     * drops the script suffix, and any other locale gives only its language, for example "de" for
     * Locale.GERMANY.
     */
    private String getLanguageCode(Locale locale)
    {
        String language = "en";

        if (locale != null)
        {
            if (locale.getLanguage().equals(Locale.CHINESE.getLanguage()))
            {
                // Example: a locale printed as zh_TW_#Hant becomes "zh_TW", while plain zh_CN
                // stays "zh_CN".
                language = locale.toString().replace("_#Hant", "").replace("_#Hans", "");
            }
            else
            {
                language = locale.getLanguage();
            }
        }

        return language;
    }

    /**
     * Fetches or reads the index of item pages. If ContentUpdater reports knowledge not ready,
     * both candidate URLs go to SaveFaqTask, which tries them in order; otherwise the cached copy
     * of the URL chosen by ContentUpdater.knowledgeIndex is read and parsed at once.
     */
    private void loadFaqContent()
    {
        try
        {
            // The locale read in onViewCreated is replaced by Locale.US here, so languageCode
            // becomes "en" and both URLs below name the same en/anim_en.txt file.
            locale = Locale.US;
            languageCode = getLanguageCode(locale);
            String fileName = String.format("anim_%1$s", languageCode);
            String englishFileName = String.format("anim_%1$s", Locale.US.getLanguage());

            // Localized index first, English second; the order matters because the download task
            // takes the first one that does not answer 404, and knowledgeIndex 0 picks the first.
            URL[] urls = new URL[]
                    {
                            new URL(String.format("http://www.faq-content.example/app/content/faq_hm/%1$s/%2$s.txt", languageCode, fileName)),
                            new URL(String.format("http://www.faq-content.example/app/content/faq_hm/%1$s/%2$s.txt", Locale.US.getLanguage(), englishFileName))
                    };

            if (!ContentUpdater.isKnowledgeReady())
            {
                new SaveFaqTask(getActivity()).execute(urls);
            }
            else
            {
                URL url = urls[ContentUpdater.knowledgeIndex];
                File localFile = ContentUpdater.resolveLocalFile(getActivity(),
                        url.toString(), false);
                ByteArrayBuffer buffer = ContentUpdater.readFile(localFile);

                // A null buffer leaves pageUrls untouched.
                if (buffer != null)
                {
                    // The page paths must use the same language folder as the index that was read,
                    // so languageCode is set to English before parsing.
                    if (ContentUpdater.knowledgeIndex != 0) // English
                    {
                        locale = Locale.US;
                        languageCode = getLanguageCode(locale);
                    }

                    parsePageList(buffer);
                }
            }
        }
        catch (IOException exception)
        {
            // A malformed URL or an I/O failure is only logged, and pageUrls keeps its previous
            // contents.
            Log.e("Medication", "URL error", exception);
        }
    }

    /**
     * True when the device has no network or the last fetch failed; callers pair it with
     * ContentUpdater.isKnowledgeReady(), so a ready cache lets clicks go on to the cached pages.
     */
    private boolean shouldShowAlert()
    {
        return !NetworkUtils.isNetworkAvailable(getActivity())
                || loadFailed;
    }

    public static GettingStartedFragment newInstance()
    {
        return new GettingStartedFragment();
    }

    /**
     * Rebuilds pageUrls from the index text: carriage returns are removed, the text is split on
     * the platform line separator, and each line names a page folder and file. A null or empty
     * buffer leaves the list empty.
     */
    private void parsePageList(ByteArrayBuffer buffer)
    {
        if (pageUrls == null)
        {
            pageUrls = new ArrayList<String>();
        }
        else
        {
            pageUrls.clear();
        }

        if (buffer != null
                && buffer.length() > 0)
        {
            // Example: "intro\r\nsetup\r\n" becomes "intro\nsetup\n", which splits into intro and
            // setup; split drops the trailing empty piece.
            String[] fileNames = (new String(buffer.toByteArray())).replace("\r", "")
                    .split(System.getProperty("line.separator"));

            for (String name : fileNames)
            {
                // Example: with languageCode "en" and the line "setup", the page URL ends in
                // en/setup/setup.html, and the path of its local cache file becomes the entry.
                String urlString = String.format("http://www.faq-content.example/app/content/faq_hm/%1$s/%2$s/%3$s.html",
                        languageCode, name, name);

                File localFile = ContentUpdater.resolveLocalFile(getActivity(), urlString, false);
                String localPath = localFile.getAbsolutePath();
                pageUrls.add("file:///" + localPath);
            }
        }
    }

    /**
     * Back button and title both go back; the current panel and both views of each of the six rows
     * share itemClickListener, which tells them apart by view id.
     */
    private void setClickListeners()
    {
        backButton.setOnClickListener(backClickListener);
        titleView.setOnClickListener(backClickListener);

        currentLayout.setOnClickListener(itemClickListener);

        anim1Layout.setOnClickListener(itemClickListener);
        anim1TextView.setOnClickListener(itemClickListener);

        anim2Layout.setOnClickListener(itemClickListener);
        anim2TextView.setOnClickListener(itemClickListener);

        anim3Layout.setOnClickListener(itemClickListener);
        anim3TextView.setOnClickListener(itemClickListener);

        anim4Layout.setOnClickListener(itemClickListener);
        anim4TextView.setOnClickListener(itemClickListener);

        anim5Layout.setOnClickListener(itemClickListener);
        anim5TextView.setOnClickListener(itemClickListener);

        anim6Layout.setOnClickListener(itemClickListener);
        anim6TextView.setOnClickListener(itemClickListener);
    }

    private View.OnClickListener backClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            goBack();
        }
    };

    /**
     * Shows the alert from the child fragment manager; confirming it leaves this screen through
     * goBack.
     */
    private void showAlertDialog()
    {
        BaseFragment2.AlertDialogFragment alertFragment = BaseFragment2.AlertDialogFragment.newInstance();
        alertFragment.setOnConfirmListener(new BaseFragment2.AlertDialogFragment.OnConfirmListener()
        {
            @Override
            public void onConfirm(Dialog dialog)
            {
                goBack();
            }
        });
        alertFragment.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
    }

    /**
     * Any registered view other than the current panel changes the selection. The panel opens the
     * page for its tag, or shows the alert instead when there is no network or the fetch failed
     * and the cache is not ready.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (view.getId() != R.id.ll_current)
            {
                selectAnimation(view.getId());
            }
            else if (shouldShowAlert()
                    && !ContentUpdater.isKnowledgeReady())
            {
                showAlertDialog();
            }
            else
            {
                int tag = Integer.valueOf(currentLayout.getTag().toString());

                // Tags past the list length do nothing, which covers an empty list after a failed
                // fetch; tag - 1 converts the 1-based item number to the list index.
                if (tag <= pageUrls.size())
                {
                    final String url = pageUrls.get(tag - 1);
                    final File cacheFile = new File(url.replace("file:///", ""));

                    // A missing cache file means the page is not on disk yet, so a progress dialog
                    // is shown and a background thread waits for it instead of blocking the UI
                    // thread.
                    if (!cacheFile.exists())
                    {
                        BaseFragment2.ProcessDialogFragment processFragment = new BaseFragment2.ProcessDialogFragment();
                        processFragment.show(getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");

                        // Captured here because getActivity() returns null once the fragment is
                        // detached, and the thread below still needs a context and a way back to
                        // the UI thread.
                        final FragmentActivity activity = getActivity();
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Wait until the page is cached or the network is gone
                                while (!cacheFile.exists()
                                        && NetworkUtils.isNetworkAvailable(activity))
                                {
                                    try
                                    {
                                        // Polls every 3 seconds with no time limit, so the loop
                                        // ends only when the file appears or the network check
                                        // fails; an interrupt is logged and polling goes on.
                                        Thread.sleep(3000);
                                    }
                                    catch (InterruptedException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // the screen may have been left while the page was awaited
                                        if (!isAdded())
                                        {
                                            return;
                                        }
                                        // The dialog is removed whichever way the wait ended, but
                                        // the page opens only if the network is still up; a lost
                                        // connection just closes the dialog.
                                        UiUtils.dismissDialogFragment(getChildFragmentManager(),
                                                "FRAGMENT_PROCESS_DIALOG");
                                        if (NetworkUtils.isNetworkAvailable(getContext()))
                                        {
                                            WebFaqFragment webFragment = WebFaqFragment.newInstance(url);
                                            // Registers this fragment as the web page dialog's
                                            // target with request code 1.
                                            webFragment.setTargetFragment(GettingStartedFragment.this, 1);
                                            webFragment.show(getFragmentManager(),
                                                    "FRAGMENT_FAQ_DIALOG");
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                    else
                    {
                        WebFaqFragment webFragment = WebFaqFragment.newInstance(url);
                        webFragment.setTargetFragment(GettingStartedFragment.this, 1);
                        webFragment.show(getFragmentManager(), "FRAGMENT_FAQ_DIALOG");
                    }
                }
            }
        }
    };

    /**
     * Runs after onCreateView, so views and listeners already exist. Resets the failure flag, then
     * either alerts at once or starts loading the index.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        loadFailed = false;
        locale = getResources().getConfiguration().locale;
        languageCode = Locale.US.getLanguage();

        // Network state at creation, kept in needsNetworkAlert and used for the branch below.
        needsNetworkAlert = shouldShowAlert();

        if (needsNetworkAlert
                && !ContentUpdater.isKnowledgeReady())
        {
            showAlertDialog();
        }
        else
        {
            loadFaqContent();
        }
    }

    /**
     * Pops the parent fragment's child back stack, so this fragment must be nested in another
     * fragment; getParentFragment() returns null otherwise.
     */
    public void goBack()
    {
        getParentFragment().getChildFragmentManager().popBackStack();
    }

    /**
     * Inflates the layout, binds all views and attaches listeners; these must be in place before
     * onViewCreated triggers loading or the alert.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.faq_get_start, container, false);
        bindViews(rootView);
        setClickListeners();

        return rootView;
    }

    /**
     * Downloads one text file on a background thread: it tries the given URLs in order and returns
     * the bytes of the first one that does not answer 404, or null when all do. onPreExecute shows
     * the progress dialog and the subclass hides it when done.
     */
    private class FetchFaqTask extends AsyncTask<URL, Integer, ByteArrayBuffer>
    {
        /**
         * Server URL the body was read from, set on the worker thread and read in onPostExecute
         * after completion.
         */
        protected URL currentUrl;

        public void hideProgressDialog()
        {
            UiUtils.dismissDialogFragment(getChildFragmentManager(),
                    "FRAGMENT_PROCESS_DIALOG");
        }

        @Override
        protected ByteArrayBuffer doInBackground(URL... urls)
        {
            ByteArrayBuffer byteBuffer = null;
            BufferedInputStream bufferedInput = null;

            try
            {
                // Cleared at the start so one failed fetch does not keep the alert raised for
                // later attempts.
                loadFailed = false;

                if (isCancelled())
                {
                    return byteBuffer;
                }

                int count = urls.length;

                for (int i = 0; i < count; i++)
                {
                    // DownloadTask.serverUrl maps each URL to the address actually requested; the
                    // mapped one is what currentUrl keeps.
                    URL url = DownloadTask.serverUrl(getActivity(), urls[i]);
                    HttpGet httpGet = new HttpGet(url.toURI());

                    HttpClient httpClient = new DefaultHttpClient();
                    // This GET only probes the status; the client is shut down at once and the
                    // body is fetched below over a separate connection. Any status other than 404
                    // counts as found.
                    org.apache.http.HttpResponse response = httpClient.execute(httpGet);
                    httpClient.getConnectionManager().shutdown();

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND)
                    {
                        // A 404 means the localized index is absent, so later page paths switch to
                        // the English folder before the next URL is tried.
                        languageCode = Locale.US.getLanguage();
                        continue;
                    }

                    currentUrl = url;
                    URLConnection conn = url.openConnection();
                    // Timeouts are in milliseconds: 135000 is 135 seconds for connecting and for
                    // each read.
                    conn.setConnectTimeout(135000);
                    conn.setReadTimeout(135000);
                    InputStream inputStream = conn.getInputStream();

                    bufferedInput = new BufferedInputStream(inputStream);

                    if (isCancelled())
                    {
                        return byteBuffer;
                    }

                    // Stops at the first URL that yields a stream; the rest are fallbacks.
                    break;
                }

                // Null here means every URL answered 404 or none were given, so null is returned
                // and loadFailed stays false.
                if (bufferedInput == null)
                {
                    return byteBuffer;
                }

                // 5000 is only the starting capacity; the buffer grows as bytes are appended.
                byteBuffer = new ByteArrayBuffer(5000);
                int current;
                // Each pass blocks for one byte, then drains whatever available() reports without
                // blocking, so large bodies are copied in chunks rather than byte by byte; -1 ends
                // the read.
                while ((current = bufferedInput.read()) != -1)
                {
                    byteBuffer.append((byte) current);

                    if (isCancelled())
                    {
                        return byteBuffer;
                    }

                    while (true)
                    {
                        final int readAmount = bufferedInput.available();
                        if (readAmount > 0)
                        {
                            byte[] buffer = new byte[readAmount];
                            // read may return fewer bytes than requested, so only bytesRead are
                            // appended.
                            int bytesRead = bufferedInput.read(buffer, 0, readAmount);
                            byteBuffer.append(buffer, 0, bytesRead);
                        }
                        else
                        {
                            break;
                        }

                        if (isCancelled())
                        {
                            break;
                        }
                    }
                }
            }
            catch (IOException | URISyntaxException e)
            {
                // An I/O or URI error marks the fetch failed; whatever was read so far, possibly
                // nothing, is still returned.
                loadFailed = true;
                Log.e(BaseFragment2.FaqLoadTask.class.getName(), "get faq content error", e);
            }
            finally
            {
                // Closing in finally releases the stream on every exit path, including the early
                // returns on cancel.
                if (bufferedInput != null)
                {
                    try
                    {
                        bufferedInput.close();
                    }
                    catch (IOException e)
                    {
                        Log.e(BaseFragment2.FaqLoadTask.class.getName(), "close faq stream error", e);
                    }
                }
            }

            return byteBuffer;
        }

        /**
         * A cancelled task does not reach onPostExecute, so the progress dialog is closed here
         * instead.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            hideProgressDialog();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            BaseFragment2.ProcessDialogFragment processFragment = BaseFragment2.ProcessDialogFragment.newInstance();
            processFragment.show(getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
        }

    }

    /**
     * Adds saving: after a fetch with data it writes the bytes to a cache file mirroring the
     * server path, marks ContentUpdater.knowledgeAvailable, then closes the progress dialog and
     * parses the index into pageUrls.
     */
    private class SaveFaqTask extends FetchFaqTask
    {
        /**
         * Used to find the external storage folder; loadFaqContent passes the activity.
         */
        private Context context;

        public SaveFaqTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPostExecute(ByteArrayBuffer byteBuffer)
        {
            super.onPostExecute(byteBuffer);

            // A null or empty result is not written, but it is still parsed below, which clears
            // the list.
            if (byteBuffer != null
                    && byteBuffer.length() > 0)
            {
                String relativePath = getRelativePath();
                File rootPath = createCacheFile(relativePath);

                try
                {
                    List<String> fileItems = new ArrayList<>(Arrays.asList(relativePath.split("/")));
                    // The last path segment is the file name and createCacheFile returns its
                    // parent folder. Example: relative path en/anim_en.txt writes anim_en.txt into
                    // the en folder under the cache root.
                    File targetFile = new File(rootPath, fileItems.get(fileItems.size() - 1));

                    if (targetFile.exists())
                    {
                        targetFile.delete();
                    }

                    FileOutputStream fileOutput = new FileOutputStream(targetFile);
                    try
                    {
                        fileOutput.write(byteBuffer.toByteArray());
                    }
                    finally
                    {
                        fileOutput.close();
                    }

                    // Set only after the write completes; a failing write is caught below and
                    // leaves it unchanged.
                    ContentUpdater.knowledgeAvailable = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Runs whether or not the save succeeded, so the dialog closes and pageUrls reflects
            // the downloaded index.
            hideProgressDialog();
            parsePageList(byteBuffer);
        }

        /**
         * Cuts the URL down to the part after the first faq_hm/ marker, or faq_v2/ if that is
         * absent; both markers are 7 characters long, hence start + 7. Example:
         * .../content/faq_hm/en/anim_en.txt gives en/anim_en.txt. With neither marker the whole
         * URL is returned.
         */
        private String getRelativePath()
        {
            StringBuffer urlBuffer = new StringBuffer(currentUrl.toString());
            int start = urlBuffer.indexOf("faq_hm/");

            if (start == -1)
            {
                start = urlBuffer.indexOf("faq_v2/");
            }

            if (start != -1)
            {
                urlBuffer.delete(0, start + 7);
            }

            return urlBuffer.toString();
        }

        /**
         * Builds the folder chain for a cached file under the external storage root and returns
         * the deepest folder, leaving out the last segment, which is the file name.
         */
        private File createCacheFile(String relativePath)
        {
            File rootFile = null;

            try
            {
                // Returns null when external storage is removed.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
                {
                    return rootFile;
                }

                // From API 19 the app-specific Documents folder on external storage is used; older
                // versions use the top of external storage.
                if (Build.VERSION.SDK_INT >= 19) // Android 4.4
                {
                    rootFile = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                }
                else
                {
                    rootFile = Environment.getExternalStorageDirectory();
                }

                List<String> fileItems = new ArrayList<>(Arrays.asList(relativePath.split("/")));
                // A fixed hidden top folder goes first, so en/anim_en.txt becomes that folder,
                // then en, then anim_en.txt.
                fileItems.add(0, ".ifora_hm");

                // Stops before the last item, the file name; creating folders parent first lets a
                // single-level mkdir succeed at each step.
                for (int i = 0; i < fileItems.size() - 1; i++)
                {
                    String directory = fileItems.get(i);
                    rootFile = new File(rootFile, directory);

                    if (!rootFile.exists())
                    {
                        rootFile.mkdir();
                    }
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }

            return rootFile;
        }
    }

}
