/*
 * Holds one ASCII-armored OpenPGP public key block as a string constant. The header, a blank line,
 * the base64 body, the checksum line and the footer are joined by newline characters.
 */
package be.quanovik.homecontrol.upgrade.pgp;

public class PublicKey {

    /**
     * The newline after the header line and the blank line before the body are part of the armor
     * format, and a parser such as PGPUtil.getDecoderStream needs them to find where the body
     * starts. Wrapped in a byte stream, this text has the form that PGPChecker.verifyFile reads as
     * its keyStream argument, so swapping the key changes which signatures that check accepts.
     */
    public static final String SIGNING_KEY =
            "-----BEGIN PGP PUBLIC KEY BLOCK-----\n" +
            "Version: GnuPG v1\n" +
            "\n" +
            "mQENBFRkujYBCAC/y0ENYQzezJ2cosKKSBQ/MMd3tmaPBKVKXecEBuLI5bgjfv02\n" +
            "3YAH+HnYSFHAP8WfN1zj8MH9t3r9muaslx8rxYUJJdyjo2lkBNBNT9I3COpnrukw\n" +
            "wDfYNUm4dN6KsFujlTjfv3c4JjDanT/M7TUGecYD2bcYYjS8ZrmHUeA9bDvt/s2F\n" +
            "8I1nHbMQ2SQL0oLQEsLul1I1/0Rcevu5RLozr4VyCLLlQUf3MLBVc8icXQ3m6wnL\n" +
            "zHDgAH4+KYatYmNdcwWH2h1lDn/B+W7cIwm09rdt/7cRgznuv08CWPk3WVFLdquT\n" +
            "mX3oDHimjnFb/soec7hLch+06I2ahda65JgXABEBAAG0OXJlbGVhc2UtNTUwLTIw\n" +
            "MTAxICh2b29yIFJlbGVhc2UgVG91Y2gyKSA8aXRAbmlrb2dyb3VwLmJlPokBOAQT\n" +
            "AQIAIgUCVGS6NgIbAwYLCQgHAwIGFQgCCQoLBBYCAwECHgECF4AACgkQ0+NZ9h5X\n" +
            "6RPUPggAnpACeuqxM4WVZdfU+TEm/4ue5AK9GwGImSOZsKKk/a9SPDNm4pdOthdj\n" +
            "HWr9zu7Lm7xWCIzth9+NUJCr3hPnsINEPeRwN25wAJb1pBZU5bOSqKEgh0VIbc1i\n" +
            "D6vqSAp51wKaCuSVHBaqYBs28Kw+AcgzgtrygQhB76goarXUeItf72jUQeXFVP5i\n" +
            "1y7gWGkJBlxv9FHf1Hqs11RhvY5HMIzZ9A1/wmEE1Tz3DhIwJdUbO24IcgkiyupW\n" +
            "wcQ9UgzZFYQWnGfVDhDYX+kDPsKajjcJRu6mx7vGkYZ5AT2XMFnhW1W1KFruaEFR\n" +
            "XeVy9t27YGh9dy8rYGuagyH6AVo+c7kBDQRUZLo2AQgA0FHirpmKMzTG36QGviyz\n" +
            "6lPEURrBquNcVJbq42fkLZc3ue+sLFYFzJ7EBvzjX0q6vfGS4liRguM2jg4i8kU4\n" +
            "vnHN3NNIUi44H5v2RV1aUxOC6hLN7Ub4gIWde/NcU2HfKlb7N9YtKEuHPd8rb2b3\n" +
            "1BNZpcjx2WAIwt5JZC9GeUNBzfRu41QUk5wXWb7GPJ5528b2EhDaDW03s3Wll7jm\n" +
            "aW48vYY9oWLBTGPAmebu1X+03H/tAAAr3HAZ/Syk4HRcWm2lS3E/VjHt8vzRNNkX\n" +
            "H8fBIel+LhgPMuB1WNGy5ok1BC2h6rzt9mablnpq1+BeMVWbRSyJvbfh0XyZU1Z5\n" +
            "xQARAQABiQEfBBgBAgAJBQJUZLo2AhsMAAoJENPjWfYeV+kTPuoH/juDY9gR2KY8\n" +
            "0aNQfqy6x564qN89b0IrcdoMKBD78vbiqvyUITn3r2jidiWgwPmi2T/qa+pPLPw1\n" +
            "OLdmRUlR/ZSoIB3PS0pvpkLlfuLgpivW/HqKL7HsZVCs3NYazAjVXfjxj1ACdqxB\n" +
            "jPdnfHFFdhRXSazUe2r2hUAbcTiVQjqafcYYgO+Kd0+wZkrsGS5D0UCn/iNn8/Mg\n" +
            "o4DMLFg5ILrlUPRydCGMq2EsxVlJAPzzip7Ztbszrj4TombJQmrySX0VnmMu1oW9\n" +
            "UQu2i50RFMImUbr5FMuqL9Pyrjr6lfeTYNjgInYHaXkcRvkmkh6ytKpuvVs49uEH\n" +
            "Tp8wx3rCckc=\n" +
            "=/xTd\n" +
            "-----END PGP PUBLIC KEY BLOCK-----";

}
