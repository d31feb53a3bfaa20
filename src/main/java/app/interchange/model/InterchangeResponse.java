package app.interchange.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's reply to a request: result code ("00" = OK), message, data
 * and the per-item results.
 */
public class InterchangeResponse {
    private String code;
    private String message;
    private String data;
    private List<DataResult> dataResults = new ArrayList<>();

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public void setData(String data) { this.data = data; }
    public List<DataResult> getDataResults() { return dataResults; }
    public void setDataResults(List<DataResult> dataResults) { this.dataResults = dataResults; }
}
