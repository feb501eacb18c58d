/*
 * Four no-argument callbacks that pair load start and end with show and hide.
 */
package app.practice.callback;

public interface SimpleListener {
    void onLoadStart();

    void onLoadEnd();

    void onShow();

    void onHide();
}
