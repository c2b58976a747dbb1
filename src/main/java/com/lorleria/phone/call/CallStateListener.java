/*
 * Callback with a single method, invoked when some call state changes.
 */
package com.lorleria.phone.call;

public interface CallStateListener {

    public void onStateChanged();
}
