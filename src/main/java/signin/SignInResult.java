/*
 * Mutable holder for a token and email; only the token has a setter and nothing here sets email,
 * so getEmail returns null.
 */
package signin;

public final class SignInResult {
  private String token;
  private String email;

  public final String getToken() {
    return this.token;
  }

  public final String getEmail() {
    return this.email;
  }

  public final void setToken(String token) {
    this.token = token;
  }
}
