/*
 * A plain holder with a getter and setter per field and no checks. Every margin starts at 0, and
 * the setters take any int, negative values included. getBootom and setBootom read and write the
 * bottom field, and callers use exactly these names.
 */
package com.caltanix.sdk.webviewutil.notch;

/**
 * The margins, in pixels, that keep content clear of a display cutout, as NotchUtils reports them.
 * The notch status stays -1 until a cutout is reported, when NotchUtils sets it to 0.
 */
public class DisplayMarginSize {

    private int top = 0;
    private int bottom = 0;
    private int left = 0;
    private int right = 0;
    private int notchStatus = -1;

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getBootom() {
        return bottom;
    }

    public void setBootom(int bottom) {
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getNotchStatus() {
        return notchStatus;
    }

    public void setNotchStatus(int notchStatus) {
        this.notchStatus = notchStatus;
    }
}
