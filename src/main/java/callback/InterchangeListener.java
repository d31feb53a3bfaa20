package callback;

/**
 * Receives the outcome of a DataInterchangeTask: its progress, and the parsed result
 * (or an "Error:..." text) when it has finished.
 */
public interface InterchangeListener {
    void onProgressUpdate(String requestName, String requestType, Integer... progress);

    void onResult(String resultName, String requestType, Object result);
}
