/*
 * Runs MainActivity's FAQ tab against a local ContentServer whose base URL is stored as
 * CONTENT_SERVER_URL, with AsyncTask work run inline so downloads finish during start(). Tests
 * check that help pages are saved on the device at start; that the Diabetes 101 list groups,
 * filters and opens those local pages, also after the server stops or the locale changes; that the
 * getting-started screen ignores an early tap and survives its pending wait; that offline cases
 * show the connect-to-internet alert; and that link rows start view intents.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.content.update.ContentUpdater;
import app.demo.DbTestSupport;
import app.util.PreferencesUtils;
import com.cyrobex.tdlink.hm.AppHost;
import com.cyrobex.tdlink.hm.MainActivity;
import com.cyrobex.tdlink.hm.R;
import server.ContentServer;

/** The FAQ tab (J26) with the help content downloaded at the start (J27) from the stand-in content server. */
@RunWith(RobolectricTestRunner.class)
public class FaqHomeFragmentTest {
    /**
     * Started in setUp and stopped in tearDown; some tests stop it earlier to have the server
     * down.
     */
    private ContentServer server;
    private Context context;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        DbTestSupport.resetSingletons();
        AppHost.up();
        context = RuntimeEnvironment.getApplication();
        // Runs each AsyncTask on the calling thread, so content downloads complete inside start()
        // instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new ContentServer(0);
        PreferencesUtils.savePreference(context, "CONTENT_SERVER_URL", server.baseUrl());
        // Marking the EULA and login as done lets the start go straight to the tabs.
        PreferencesUtils.savePreference(context, "EULA_ACCEPTED", true);
        PreferencesUtils.savePreference(context, "LOGIN_CONFIRMED", true);
        // These flags are static, so values left by an earlier test would otherwise carry into
        // this one.
        ContentUpdater.knowledgeAvailable = ContentUpdater.knowledgeSynced = false;
        ContentUpdater.animationAvailable = ContentUpdater.animationSynced = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getTabHost().setCurrentTabByTag("TAB_FAQ");
        idle();
        // Each call removes one intent, so the empty loop drains the queue before a test reads its
        // own started intents.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start's own requests (permissions)
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Child fragment manager of the FAQ tab, where the FAQ screens are added.
     */
    private FragmentManager stack() {
        return main.getSupportFragmentManager().findFragmentByTag("TAB_FAQ").getChildFragmentManager();
    }

    /**
     * Clicks an item on the FAQ home screen and returns the fragment found under the tag; tests
     * pass "-" when they only want the click's side effect, an intent or an alert.
     */
    private Fragment open(int itemId, String tag) {
        stack().findFragmentByTag("FRAGMENT_FAQ_HOME").requireView().findViewById(itemId).performClick();
        idle();
        return stack().findFragmentByTag(tag);
    }

    /**
     * Maps a content URL to where ContentUpdater keeps it on the device, used to check that
     * downloads landed.
     */
    private File local(String url) {
        return ContentUpdater.resolveLocalFile(context, url, false);
    }

    @Test
    public void contentDownloadedAtStartListsCategoriesFindsAndOpensAnItem() {
        start();
        assertTrue(local("http://www.content.example/app/content/faq_hm/en/1_instructions/1_instructions.html").exists());
        assertTrue(local("http://www.content.example/app/content/faq_v2/en/knowledge/q001.html").exists());

        FaqFragment faq = (FaqFragment) open(R.id.ll_dia101, "FRAGMENT_FAQ_DIABETES_101");
        ExpandableListView list = faq.requireView().findViewById(R.id.elv_content);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Six groups, the first with two children.
        assertEquals(6, adapter.getGroupCount());
        assertEquals("Managing diabetes", adapter.getGroup(0));
        assertEquals("What is diabetes?", adapter.getChild(0, 0));
        assertEquals(2, adapter.getChildrenCount(0));

        ((EditText) faq.requireView().findViewById(R.id.edit_search)).setText("hba1c");
        // Searching for "hba1c" expands only the matching group, index 4, and leaves the first
        // collapsed.
        assertTrue(list.isGroupExpanded(4));
        assertTrue(!list.isGroupExpanded(0));

        // Packs group 4, child 0 and converts it to the flat list index performItemClick needs,
        // since expanded groups shift row positions.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(4, 0)), 0);
        WebView page = faq.requireView().findViewById(R.id.wv_faq_content);
        // the content downloaded at the start is ready: the page comes from the phone
        assertEquals("file:///" + local("http://www.content.example/app/content/faq_v2/en/knowledge/q001.html"),
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void serverDownAfterTheDownloadTheListAndPagesComeFromTheDevice() {
        start();
        // The second start runs with the server stopped, so the list and the page must come from
        // files the first start saved.
        server.stop();
        start();
        FaqFragment faq = (FaqFragment) open(R.id.ll_dia101, "FRAGMENT_FAQ_DIABETES_101");
        ExpandableListView list = faq.requireView().findViewById(R.id.elv_content);
        assertEquals("What is diabetes?", list.getExpandableListAdapter().getChild(0, 0));
        // Expanded by hand, since no search expands a group here.
        list.expandGroup(0);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        String url = shadowOf((WebView) faq.requireView().findViewById(R.id.wv_faq_content)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///") && new File(url.replace("file:///", "")).exists());
    }

    @Test
    public void gettingStartedOpensTheUnpackedPage() {
        start();
        GettingStartedFragment start = (GettingStartedFragment) open(R.id.ll_get_start, "FRAGMENT_FAQ_GET_START");
        start.requireView().findViewById(R.id.ll_current).performClick();
        idle();
        WebFaqFragment page = (WebFaqFragment) start.getParentFragmentManager().findFragmentByTag("FRAGMENT_FAQ_DIALOG");
        String url = shadowOf((WebView) page.requireView().findViewById(R.id.wv_faq_content)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/1_instructions/1_instructions.html"));
        assertTrue(new File(url.replace("file:///", "")).exists());
    }

    @Test
    public void gettingStartedIgnoresATapBeforeItsListIsInAndItsWaitOutlivesTheScreen() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // Holds AsyncTask runnables instead of running them, so the test decides when each result
        // comes in.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        start();
        GettingStartedFragment start = (GettingStartedFragment) open(R.id.ll_get_start, "FRAGMENT_FAQ_GET_START");
        View current = start.requireView().findViewById(R.id.ll_current);
        current.performClick();
        idle();
        // No page dialog appears: the tap made before the list arrived was ignored.
        assertEquals(null, start.getParentFragmentManager().findFragmentByTag("FRAGMENT_FAQ_DIALOG"));

        // Runs only the last queued task; the others stay held.
        held.remove(held.size() - 1).run(); // the page list comes in; the page itself is not on the phone yet
        idle();
        current.performClick();
        idle();
        // Leaves the screen while its wait for the page is still pending.
        start.requireView().findViewById(R.id.btn_back).performClick();
        idle();
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // An exception thrown on another thread by the wait is captured in crash[0]; the old
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            File page = ContentUpdater.resolveLocalFile(context,
                    "http://www.content.example/app/content/faq_hm/en/1_instructions/1_instructions.html", true);
            // Creating the page file lets the wait find it after the screen is gone, which is when
            // a crash would show.
            assertTrue(page.createNewFile());
            Thread.sleep(3500); // the wait looks every three seconds
            idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The wait ended without any uncaught exception.
        assertEquals(null, crash[0]);
    }

    @Test
    public void eachGettingStartedRowOpensItsOwnStep() {
        start();
        GettingStartedFragment start = (GettingStartedFragment) open(R.id.ll_get_start, "FRAGMENT_FAQ_GET_START");
        // Rows and expected step titles line up by index; each click must set tv_current to its
        // own step.
        int[] rows = {R.id.rl_anim1, R.id.rl_anim2, R.id.rl_anim3, R.id.rl_anim4, R.id.rl_anim5, R.id.rl_anim6};
        int[] steps = {R.string.faq_get_start_1, R.string.faq_get_start_2, R.string.faq_get_start_3,
                R.string.faq_get_start_4, R.string.faq_get_start_5, R.string.faq_get_start_6};
        for (int n = 0; n < rows.length; n++) {
            start.requireView().findViewById(rows[n]).performClick();
            assertEquals(context.getString(steps[n]),
                    ((TextView) start.requireView().findViewById(R.id.tv_current)).getText().toString());
        }
    }

    @Test
    public void diabetes101ShowsTheEnglishContentOnAPhoneWhoseLanguageTheServerLacks() {
        start(); // in English: the help content is downloaded
        // Switches the device to German, a language the server's content is taken to lack.
        RuntimeEnvironment.setQualifiers("de");
        // the next start asks the server, and the network goes before the answers come in
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).create();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main = next.start().postCreate(null).resume().visible().get();
        main.getTabHost().setCurrentTabByTag("TAB_FAQ");
        idle();
        FaqFragment faq = (FaqFragment) open(R.id.ll_dia101, "FRAGMENT_FAQ_DIABETES_101");
        ExpandableListView list = faq.requireView().findViewById(R.id.elv_content);
        assertEquals("What is diabetes?", list.getExpandableListAdapter().getChild(0, 0));
    }

    @Test
    public void withoutServerOrNetworkTheScreensShowTheOfflineMessage() {
        // Stopped before the first start, so nothing is downloaded.
        server.stop();
        start();
        String message = context.getString(R.string.connet_to_internet);
        // network up, server down: the getting-started list fails to load, its page asks to connect
        GettingStartedFragment start = (GettingStartedFragment) open(R.id.ll_get_start, "FRAGMENT_FAQ_GET_START");
        start.requireView().findViewById(R.id.ll_current).performClick();
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the alert pops the getting-started screen.
        assertEquals(null, stack().findFragmentByTag("FRAGMENT_FAQ_GET_START"));

        // With no active network, every screen opened below shows the alert.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int id : new int[]{R.id.ll_dia101, R.id.ll_get_start, R.id.ll_user_manual, R.id.ll_links}) {
            // "-" matches no tag; only the alert is checked.
            open(id, "-");
            alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(message, shadowOf(alert).getMessage().toString());
            alert.dismiss();
        }
        // No browser view intent may have been started while offline.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertTrue(!Intent.ACTION_VIEW.equals(started.getAction()));
        }
    }

    @Test
    public void linksStartTheirBrowserIntents() {
        start();
        // URLs of the three rows, in click order.
        String[] urls = new String[3];
        int n = 0;
        for (int id : new int[]{R.id.ll_online, R.id.ll_user_manual, R.id.ll_app_manual}) {
            open(id, "-");
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            urls[n++] = intent.getDataString();
        }
        assertEquals("https://www.shop.example/", urls[0]);
        assertEquals("http://www.vendor.example/app/content/manual_hm/en/MeterManual.pdf", urls[1]);
        assertTrue(urls[2].endsWith("/manual_hm/en/App Guide 20200218 v1.3.pdf"));

        FaqUsLinkFragment links = (FaqUsLinkFragment) open(R.id.ll_links, "FRAGMENT_FAQ_US_LINKPAGE");
        links.requireView().findViewById(R.id.ll_fora_youtube).performClick();
        assertEquals("https://www.youtube.com/user/examplehealth", shadowOf(main).getNextStartedActivity().getDataString());
        // The top image works as back, popping the links page.
        links.requireView().findViewById(R.id.imageViewTop).performClick();
        idle();
        assertEquals(null, stack().findFragmentByTag("FRAGMENT_FAQ_US_LINKPAGE"));
    }
}
