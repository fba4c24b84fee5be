package cz.jalmenex.ncc.messenger;

/**
 * Zpráva pro hub: cílová URL.
 */
public class NccMessage {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
