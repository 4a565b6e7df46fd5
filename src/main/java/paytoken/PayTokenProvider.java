/*
 * Binder interface for requesting a pay token: requestToken sends a string, a flag and a
 * TokenCallback. The stub extends Binder, and its nested proxy wraps a remote IBinder. The proxy
 * packs the arguments into a Parcel in a fixed order, sends them as transaction 1 and then
 * rethrows any exception written into the reply.
 */
package paytoken;

import payment.PayTokenClient.TokenCallback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PayTokenProvider extends IInterface {
    void requestToken(String include, boolean toFirstUnlockedUser, TokenCallback callback) throws RemoteException;

    abstract class PayTokenProviderStub  extends Binder implements PayTokenProvider {

        public static final int transactionBase = 0;


        public static final class PayTokenProviderProxy implements PayTokenProvider{
            public final IBinder remote;
            public PayTokenProviderProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final void requestToken(String include, boolean toFirstUnlockedUser, TokenCallback callback) throws RemoteException {
                // Both parcels come from the pool and are recycled in the finally block, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The interface token goes first so the receiver can check the descriptor; the
                    // fields after it must be read in the same order: string, int, then interface.
                    data.writeInterfaceToken("ru.vk.store.provider.paytoken.PayTokenProvider");
                    data.writeString(include);
                    // The boolean travels as an int, 1 for true and 0 for false.
                    data.writeInt(toFirstUnlockedUser? 1: 0);
                    data.writeStrongInterface(callback);
                    // Flag 0 makes a blocking two-way call, so the reply is filled in before
                    // readException runs.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally{
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

}
