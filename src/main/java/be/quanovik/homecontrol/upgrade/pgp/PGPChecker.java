/*
 * Verifies an OpenPGP signed message against a supplied public key ring and copies the signed
 * content into text. The message must be a compressed packet holding, in order, a one-pass
 * signature list, the literal data and a signature list. The key is picked by the ID in the first
 * one-pass signature. Any parse, lookup or I/O failure is caught and yields false, so true means
 * only that the signature check passed.
 */
package be.quanovik.homecontrol.upgrade.pgp;

import be.quanovik.homecontrol.utils.Log;

import java.io.InputStream;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;

public class PGPChecker {

    private static final String TAG = "PGPChecker";

    public static boolean verifyFile(InputStream inputStream, InputStream keyStream, StringBuilder text) {
        boolean return_result = false;

        try {

            // getDecoderStream accepts both ASCII-armored and binary input, so either form of the
            // message works here.
            inputStream = PGPUtil.getDecoderStream(inputStream);
            PGPObjectFactory pgpF = new BcPGPObjectFactory(inputStream);
            // A first packet of any other type throws ClassCastException, which the outer catch
            // turns into false.
            PGPCompressedData c1 = (PGPCompressedData) pgpF.nextObject();
            InputStream is = c1.getDataStream();
            pgpF = new BcPGPObjectFactory(is);

            PGPOnePassSignatureList p1 = (PGPOnePassSignatureList) pgpF.nextObject();

            PGPOnePassSignature ops = p1.get(0);

            PGPLiteralData p2 = (PGPLiteralData) pgpF.nextObject();
            InputStream dIn = p2.getInputStream();

            PGPPublicKeyRingCollection pgpRing = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(keyStream), new BcKeyFingerprintCalculator());
            // If no key in the ring has this ID, the lookup returns null and the check ends in
            // false through the outer catch.
            PGPPublicKey key = pgpRing.getPublicKey(ops.getKeyID());
            ops.init(new BcPGPContentVerifierBuilderProvider(), key);

            int ch;
            // Each byte feeds the verifier and is appended as one char, so multi-byte characters
            // arrive split, and text keeps any bytes read before a later failure.
            while ((ch = dIn.read()) >= 0) {
                ops.update((byte) ch);
                text.append((char)ch);
            }

            try {
                dIn.close();
            } catch (Exception e) {
                Log.d(TAG, "Exception closing dIn: " + e.getMessage());
                e.printStackTrace();
            }

            // The literal data must be read to its end first, because the signature list follows
            // it in the same stream.
            PGPSignatureList p3 = (PGPSignatureList) pgpF.nextObject();

            PGPSignature firstSig = p3.get(0);

            if (ops.verify(firstSig)) {
                Log.d(TAG, "signature verified.");
                return_result = true;
            } else {
                Log.d(TAG, "signature verification failed.");
                return_result = false;
            }

            try {
                is.close();
            } catch (Exception e) {
                Log.d(TAG, "Exception closing is: " + e.getMessage());
                e.printStackTrace();
            }

        } catch (Exception e) {
            Log.w(TAG, "signature verification exception: " + e.getMessage());
        }

        return return_result;
    }
}
