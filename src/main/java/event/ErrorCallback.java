/*
 * Callback that receives an Exception passed alongside an event to dispatch.
 */
package event;

public interface ErrorCallback {
    void onError(Exception exception);
}
