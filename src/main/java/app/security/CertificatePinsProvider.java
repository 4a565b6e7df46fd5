/*
 * javax.inject Provider that builds a new CertificatePins on every get call, so each call also
 * builds a new pin list. Holder keeps one shared provider.
 */
package app.security;

import javax.inject.Provider;

public final class CertificatePinsProvider implements Provider<CertificatePins> {

    @Override
    public CertificatePins get() {
        return new CertificatePins();
    }

    public static abstract class Holder {
        /**
         * A single shared provider held in a static field.
         */
        public static final CertificatePinsProvider INSTANCE = new CertificatePinsProvider();
    }

}
