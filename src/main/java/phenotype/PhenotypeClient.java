package phenotype;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import api.ApiClient;
import client.ServiceClient;
import client.ServiceSettings;

public final class PhenotypeClient extends ServiceClient {

    public PhenotypeClient(Context context, Looper looper, ServiceSettings settings, ApiClient.ConnectionListener connectionListener,
                           ApiClient.FailureListener failureListener) {
        super(context, looper, 51, settings, connectionListener, failureListener);
    }

    @Override
    protected final String getStartAction() {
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
    protected final IInterface asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.phenotype.internal.IPhenotypeService");
        boolean isLocal = queryLocalInterface instanceof PhenotypeServiceInterface;
        PhenotypeServiceInterface proxy = isLocal ? (PhenotypeServiceInterface) queryLocalInterface : null;
        if (proxy == null) {
            return new PhenotypeServiceProxy(iBinder);
        }
        return proxy;
    }

}
