/*
 * Plain holder for one telehealth site: an id, a display name and a URL, plus a flag and
 * certificate bytes for reaching it over private HTTPS; it does no checking or conversion.
 */
package app.record;

/**
 * One row of tele_health_system_url: a telehealth site and how to reach it.
 */
public class GatewayEntry {
    private int id;
    private String name;
    private String url;
    private boolean privateHttps;
    private byte[] certificate;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public boolean isPrivateHttps() { return privateHttps; }
    public void setPrivateHttps(boolean privateHttps) { this.privateHttps = privateHttps; }
    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getCertificate() { return certificate; }
    public void setCertificate(byte[] certificate) { this.certificate = certificate; }
}
