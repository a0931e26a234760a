/*
 * Stand-in for the platform's MessageBoxResult: the button a user answered a message box with,
 * each with its int value (the key of a button's caption).
 */
package kd.bos.form;

public enum MessageBoxResult {
    None(0), Yes(6), No(7), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
