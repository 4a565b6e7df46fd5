package payment;

import android.os.IInterface;

/** The client side of the store's pay-token service (paytoken.PayTokenProvider). */
public class PayTokenClient {
    /** Receives the token that the provider sends back over the binder. */
    public interface TokenCallback extends IInterface {
    }
}
