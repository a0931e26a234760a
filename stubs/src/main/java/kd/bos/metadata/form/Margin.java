/*
 * Stand-in for the platform's Margin: the margins of a control's style.
 */
package kd.bos.metadata.form;

public class Margin {

    private String bottom;

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }
}
