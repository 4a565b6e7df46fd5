/*
 * Callback contract exposing a Res response and a dispatch that takes a result code, a pay flag
 * and a Listener receiving a Res.
 */
package callbacks;

import result.Res;

public interface Callback2 {

    Res getResponse();
    void dispatch(int resultCode, boolean doesPay, Listener handler);

    interface Listener {
        void onResult(Res result);
    }

}
