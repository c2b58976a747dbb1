/*
 * Compile-time declaration of the platform's hidden com.android.internal.telephony.ITelephony,
 * limited to the members CallUtils calls: endCall() and answerRingingCall(), which the SDK 35
 * platform interface no longer has, and Stub.asInterface.
 *
 * It is only for javac. At run time the platform's own class is used: on a device the framework's
 * boot classpath comes first, and Robolectric's sandbox loads android.* and com.android.internal.*
 * classes from its android-all jar before the app classpath, so this file never replaces the real
 * interface there. On SDK 35 a call to endCall()/answerRingingCall() therefore fails with a
 * NoSuchMethodError (a LinkageError), which the caller must catch.
 */
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITelephony extends IInterface {

    boolean endCall() throws RemoteException;

    void answerRingingCall() throws RemoteException;

    abstract class Stub extends Binder implements ITelephony {
        private static final String DESCRIPTOR = "com.android.internal.telephony.ITelephony";

        public static ITelephony asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ITelephony) {
                return (ITelephony) local;
            }
            // A remote binder gives null here, whereas an AIDL-generated Stub wraps it in a Proxy.
            return null;
        }
    }
}
