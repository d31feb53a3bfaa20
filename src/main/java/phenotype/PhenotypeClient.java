/*
 * Google Play services client for the Phenotype service. GmsClient binds using the start action
 * and descriptor returned here, then passes the resulting binder to createServiceInterface. That
 * method returns the same-process implementation when the binder offers one under the descriptor;
 * otherwise it returns a PhenotypeServiceProxy wrapping the binder.
 */
package phenotype;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class PhenotypeClient extends GmsClient<IInterface> {

    public PhenotypeClient(Context context, Looper looper, ClientSettings settings, GoogleApiClient.ConnectionCallbacks connectionListener,
                           GoogleApiClient.OnConnectionFailedListener failureListener) {
        super(context, looper, 51, settings, connectionListener, failureListener);
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.phenotype.service.START";
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.phenotype.internal.IPhenotypeService";
    }

    @Override
    public final int getMinApkVersion() {
        return 11925000;
    }

    // Prefers the in-process service, otherwise wraps the binder in a proxy.
    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder yields null instead of a proxy.
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.phenotype.internal.IPhenotypeService");
        // A local interface of any other type counts as absent, so the proxy path is taken.
        boolean isLocal = queryLocalInterface instanceof PhenotypeServiceInterface;
        PhenotypeServiceInterface proxy = isLocal ? (PhenotypeServiceInterface) queryLocalInterface : null;
        if (proxy == null) {
            return new PhenotypeServiceProxy(iBinder);
        }
        return proxy;
    }

}
