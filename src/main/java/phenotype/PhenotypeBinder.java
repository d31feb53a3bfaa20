/*
 * Wraps an IBinder together with an interface descriptor and returns that binder from asBinder,
 * for subclasses such as service proxies.
 */
package phenotype;

import android.os.IBinder;
import android.os.IInterface;

public class PhenotypeBinder implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected PhenotypeBinder(IBinder iBinder, String str) {
        this.binder = iBinder;
        this.descriptor = str;
    }

    public IBinder asBinder() {
        return this.binder;
    }
}
