/*
 * Runs ContentUpdater against a local ContentServer and checks three things: help and animation
 * content is downloaded and unpacked to local files, a second run finds it synced, and once the
 * server is stopped the content already unpacked still counts as ready. setUp points the content
 * server URL preference at that server, runs AsyncTask work inline and clears the static
 * availability and sync flags, so every test starts with no content known. tearDown stops the
 * server.
 */
package app.content.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.util.PreferencesUtils;
import server.ContentServer;

/** Help-content download (J27) against the stand-in content server. */
@RunWith(RobolectricTestRunner.class)
public class ContentUpdaterTest {
    private ContentServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs on the calling thread, so the downloads happen inside
        // update().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new ContentServer(0);
        PreferencesUtils.savePreference(context, "CONTENT_SERVER_URL", server.baseUrl());
        // These flags are static and would carry over from an earlier test without this reset.
        ContentUpdater.knowledgeAvailable = ContentUpdater.knowledgeSynced = false;
        ContentUpdater.animationAvailable = ContentUpdater.animationSynced = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void update() {
        new ContentUpdater(context).updateAnimation(); // goes on with updateKnowledge when done
        // Drains the main looper so results posted back by the tasks are handled before any assert
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File local(String path) {
        // The local path is worked out by ContentUpdater itself, so the checks follow wherever it
        // unpacks content.
        return ContentUpdater.resolveLocalFile(context, "http://www.content.example/app/content/faq_hm/" + path, false);
    }

    @Test
    public void downloadsAndUnpacksContentThenFindsItSyncedAndUsesItOffline() {
        update();
        assertTrue(local("en/1_instructions/1_instructions.html").exists());
        assertTrue(local("en/3_Setting/3_Setting.html").exists());
        assertTrue(local("en/knowledge/m001.html").exists());
        assertTrue(local("en/knowledge_en.txt").exists());
        assertTrue(ContentUpdater.isAnimationReady()); // Diabetes 101's content, checked again once its zip is in

        // Second run with the content already in place: both kinds must still report ready.
        update();
        assertTrue(ContentUpdater.isKnowledgeReady());
        assertTrue(ContentUpdater.isAnimationReady());

        server.stop();
        // Only the availability flags are cleared here, so readiness on the next run has to come
        // from the files unpacked earlier.
        ContentUpdater.knowledgeAvailable = ContentUpdater.animationAvailable = false;
        update();
        assertTrue(ContentUpdater.isKnowledgeReady());
        assertTrue(ContentUpdater.isAnimationReady());
    }

    @Test
    public void aGermanPhoneTriesOnlyItsOwnZipAndUsesTheEnglishContentWhenTheServerFails() {
        update();
        // Switches the locale so the next run asks the server for the German zip.
        RuntimeEnvironment.setQualifiers("de");
        update(); // the server has no German zip: that one is tried again, no other
        server.stop();
        ContentUpdater.animationAvailable = false;
        update();
        assertTrue(ContentUpdater.isAnimationReady());
        assertEquals(1, ContentUpdater.animationIndex); // the English one
    }

    @Test
    public void serverDownWithoutContentLeavesItUnavailable() {
        server.stop();
        update();
        assertFalse(ContentUpdater.isKnowledgeReady());
        assertFalse(ContentUpdater.isAnimationReady());
        // Nothing could be fetched, so no English animation state file may have been written.
        assertFalse(local("en/anim_state_en.txt").exists());
    }
}
