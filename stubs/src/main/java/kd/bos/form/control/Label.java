/*
 * Stand-in for the platform's Label: a text label of a page; it keeps the text set on it.
 */
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
