/*
 * Marker interface with no methods, which PhenotypeClient checks for to accept a local service
 * object.
 */
package phenotype;

import android.os.IInterface;

public interface PhenotypeServiceInterface extends IInterface {
}
