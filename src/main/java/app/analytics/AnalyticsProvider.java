/*
 * Defines a Binder contract that sends another process an event made of two strings, an optional
 * Bundle and a callback. Stub.asInterface wraps a given IBinder. If the binder was attached in
 * this process under the same descriptor, it returns that local object. Otherwise it returns a
 * Proxy, which packs each trackEvent call into a Parcel and sends it as transaction code 1.
 * ParcelUtils writes the null-aware Bundle encoding that the Proxy uses.
 */
package app.analytics;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface AnalyticsProvider extends IInterface {
    /**
     * The receiver must read the arguments in the order the Proxy writes them: interface token,
     * first string, second string, Bundle presence flag plus Bundle, then callback binder.
     */
    void trackEvent(String str, String str2, Bundle bundle, AnalyticsProviderCallback analyticsProviderCallback) throws RemoteException;

    public static abstract class Stub extends Binder implements AnalyticsProvider {

        private static class Proxy implements AnalyticsProvider {
            /**
             * This is the binder of the other side; every call is sent through it.
             */
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void trackEvent(String str, String str2, Bundle bundle, AnalyticsProviderCallback analyticsProviderCallback) throws RemoteException {
                // Both parcels come from the Parcel pool. The finally block recycles them even
                // when transact or readException throws.
                Parcel parcelObtain = Parcel.obtain();
                Parcel parcelObtain2 = Parcel.obtain();
                try {
                    parcelObtain.writeInterfaceToken("ru.vk.store.provider.analytics.AnalyticsProvider");
                    parcelObtain.writeString(str);
                    parcelObtain.writeString(str2);
                    ParcelUtils.writeParcelable(parcelObtain, bundle, 0);
                    // Sends the callback's binder so the remote side can call back onSuccess or
                    // onError; a null callback is written as a null binder.
                    parcelObtain.writeStrongInterface(analyticsProviderCallback);
                    // Flag 0 makes this a two-way call, so the thread blocks until the remote side
                    // fills the reply parcel.
                    this.remote.transact(1, parcelObtain, parcelObtain2, 0);
                    // Rethrows, in this process, any exception the remote side wrote into the
                    // reply, so remote failures surface here.
                    parcelObtain2.readException();
                } finally {
                    parcelObtain2.recycle();
                    parcelObtain.recycle();
                }
            }
        }

        public static AnalyticsProvider asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iInterfaceQueryLocalInterface = iBinder.queryLocalInterface("ru.vk.store.provider.analytics.AnalyticsProvider");
            // queryLocalInterface is non-null only for a binder attached in this process under the
            // same descriptor. The instanceof check then lets the object be used directly, without
            // marshalling.
            return (iInterfaceQueryLocalInterface == null || !(iInterfaceQueryLocalInterface instanceof AnalyticsProvider)) ? new Proxy(iBinder) : (AnalyticsProvider) iInterfaceQueryLocalInterface;
        }
    }

    public static abstract class ParcelUtils {
        static void writeParcelable(Parcel parcel, Parcelable parcelable, int i) {
            writeParcelableInternal(parcel, parcelable, i);
        }

        private static void writeParcelableInternal(Parcel parcel, Parcelable parcelable, int i) {
            // The leading int (1 or 0) tells the reader whether a Parcelable follows, so a null
            // Bundle can be told apart from an empty one.
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, i);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
