/*
 * Callbacks reporting that a call was answered, declined or ended.
 */
package com.lorleria.phone.call;

public interface CallActionListener {

    public void onAnswer();

    public void onDecline();

    public void onEnd();
}
