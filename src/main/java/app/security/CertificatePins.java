/*
 * Builds a fixed list of certificate pins, each pairing a wildcard domain pattern with a pin
 * string. Twelve pins are tied to the first pattern and two to a second pattern. One pin string
 * appears under both patterns, so a certificate matching that pin passes for either domain group.
 */
package app.security;

import collections.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public final class CertificatePins {
    public final List<CertificatePin> pins;

    public CertificatePins() {
        // Each pattern is built from two literals joined together; the resulting value is one
        // plain string, the same as a single literal.
        String domainPattern = "**.sber" + "bank.ru";

        // Pins are kept in insertion order. Order only matters if the code that reads the list
        // depends on it.
        List<CertificatePin> pins = new ArrayList<>();

        pins.add(new CertificatePin(domainPattern, "4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng="));
        pins.add(new CertificatePin(domainPattern, "RkhWTcfJAQN/YxOR12VkPo+PhmIoSfWd/JVkg44einY="));

        pins.add(new CertificatePin(domainPattern, "86fLIetopQLDNxFZ0uMI66Xpl1pFgLlHHn9v6kT0i4I="));
        pins.add(new CertificatePin(domainPattern, "IQBnNBEiFuhj+8x6X8XLgh01V9Ic5/V3IRQLNFFc7v4="));

        pins.add(new CertificatePin(domainPattern, "hETpgVvaLC0bvcGG3t0cuqiHvr4XyP2MTwCiqhgRWwU="));
        pins.add(new CertificatePin(domainPattern, "Vu4+B6PSzUSmrPZia7tPO6DJsPKYY1Uuw4xs4pcf9bk="));

        pins.add(new CertificatePin(domainPattern, "LrLVqGD+UOnCQjaFUpgBUORdtTIaWwBeJtZ2JTpAm/U="));
        pins.add(new CertificatePin(domainPattern, "S0mHTmqv2QhJEfy5vyPVERSnyMEliJzdC8RXduOjhAs="));

        pins.add(new CertificatePin(domainPattern, "v5hq7yRUY+L0KLZE4Yuah8/lWCR5ETQj2c04Erdd5LA="));
        pins.add(new CertificatePin(domainPattern, "MbrhGKaFAjJt41vKPtRFW0Ppc3D7OsvmWz1UeYPO+4Q="));

        pins.add(new CertificatePin(domainPattern, "StBNet6h9JVhiRNnUJJaqVodKayDe7uOe/7RYUQKlZc="));
        pins.add(new CertificatePin(domainPattern, "BEeqSxjEi56NsW6RgJKG3Sfv1qULqA0whOuecLqOHco="));

        // The first pin here is the same string as the last pin for the first pattern.
        pins.add(new CertificatePin("**.salute-" + "solutions.ru", "BEeqSxjEi56NsW6RgJKG3Sfv1qULqA0whOuecLqOHco="));
        pins.add(new CertificatePin("**.salute-" + "solutions.ru", "7jmQNb8cKhITEInR2yl38ph7p79ZrkHA01Wc6Gx9PcE="));

        // The mutable working list is turned into an array and handed to CollectionUtils.listOf,
        // and the result is what callers see.
        this.pins = CollectionUtils.listOf(pins.toArray(new CertificatePin[0]));
    }
}
