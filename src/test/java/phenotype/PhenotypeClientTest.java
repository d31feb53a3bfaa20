/*
 * Checks that PhenotypeClient, connecting under Robolectric where Play services are absent,
 * reports the failure to its OnConnectionFailedListener exactly once. The listener collects each
 * result into a list, which the test counts after running the main looper.
 */
package phenotype;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phenotype client's connect on a phone without Play services reports the failure to its listener. */
@RunWith(RobolectricTestRunner.class)
public class PhenotypeClientTest {

    @Test
    public void connectingWithoutPlayServicesReportsToTheListener() {
        Context context = RuntimeEnvironment.getApplication();
        // Declared final so the anonymous listener can add to it; the test reads its size after
        // the callback has run.
        final List<ConnectionResult> failures = new ArrayList<ConnectionResult>();
        PhenotypeClient client = new PhenotypeClient(context, Looper.getMainLooper(), ClientSettings.createDefault(context),
                new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle hint) {
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                },
                new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        failures.add(result);
                    }
                });
        client.checkAvailabilityAndConnect();
        // Idling runs whatever the connect posted to the main looper; only then is the listener's
        // result counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures.size());
    }
}
