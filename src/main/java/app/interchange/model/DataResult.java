package app.interchange.model;

/**
 * The server's result for one uploaded item: the client's id, the server's
 * id and a one-letter status.
 */
public class DataResult {
    private int clientId;
    private String dataId;
    private String dataResult;

    public void setClientId(int clientId) { this.clientId = clientId; }
    public int getId() { return clientId; }
    public void setDataId(String dataId) { this.dataId = dataId; }
    public String getSysId() { return dataId; }
    public void setDataResult(String dataResult) { this.dataResult = dataResult; }
    public String getStatus() { return dataResult; }
}
