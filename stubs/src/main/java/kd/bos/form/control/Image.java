/*
 * Stand-in for the platform's Image: an image control of a page; it keeps the URL set on it.
 */
package kd.bos.form.control;

public class Image extends Control {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
