/*
 * Proxy around a remote Phenotype binder that fixes the IPhenotypeService descriptor for
 * PhenotypeBinder.
 */
package phenotype;

import android.os.IBinder;

public final class PhenotypeServiceProxy extends PhenotypeBinder implements PhenotypeServiceInterface {
    PhenotypeServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.phenotype.internal.IPhenotypeService");
    }
}
