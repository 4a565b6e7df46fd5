/*
 * Receives the callback passed with trackEvent. Subclasses implement onSuccess and onError, and
 * the Stub turns incoming Binder transactions into those calls. Code 1 maps to onSuccess and code
 * 2 to onError, which reads an int and then a string. The constructor attaches the descriptor, so
 * same-process lookups find this object directly.
 */
package app.analytics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AnalyticsProviderCallback extends IInterface {
    void onError(int i, String str);

    void onSuccess();

    public static abstract class Stub extends Binder implements AnalyticsProviderCallback {
        public Stub() {
            attachInterface(this, "ru.vk.store.provider.analytics.AnalyticsProviderCallback");
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Only user transaction codes, from 1 up to 0xFFFFFF, must start with the interface
            // token. System codes such as the interface query skip this check.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface("ru.vk.store.provider.analytics.AnalyticsProviderCallback");
            }
            // This is IBinder.INTERFACE_TRANSACTION; the reply carries the descriptor so the
            // caller can check the interface.
            if (i == 1598968902) {
                parcel2.writeString("ru.vk.store.provider.analytics.AnalyticsProviderCallback");
                return true;
            }
            if (i == 1) {
                onSuccess();
                parcel2.writeNoException();
                return true;
            }
            // Codes other than 1 and 2 fall through to Binder's default handling, which deals with
            // unknown codes.
            if (i != 2) {
                return super.onTransact(i, parcel, parcel2, i2);
            }
            // Reads the int and then the string, which must match the order the sender wrote them.
            onError(parcel.readInt(), parcel.readString());
            parcel2.writeNoException();
            return true;
        }
    }
}
