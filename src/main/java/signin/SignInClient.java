/*
 * Sign-in contract: a result callback, an Intent that starts sign-in, parsing a SignInResult from
 * returned Intent data, and exchanging one token string for another.
 */
package signin;

import android.content.Intent;

import action.Action;

public interface SignInClient {

    void setResultCallback(Action resultCallback);

    Intent getSignInIntent();

    SignInResult getSignInResultFromIntent(Intent data);

    String exchangeToken(String token);
}
