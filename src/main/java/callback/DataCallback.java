package callback;

import model.MeterDataSet;

/**
 * Gets the measurement a live meter (DataPollingCommand) sends; null when the meter aborts.
 */
public interface DataCallback {
   void onData(MeterDataSet data);
}
