package app.payment

import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

// Accepts only this URL's host, and only with a certificate that is valid for it.
public fun URL.hostnameVerifier(): HostnameVerifier = HostnameVerifier { hostname, session ->
  hostname == host && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
}
