package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class PurchaseSecurityTest {

    @Test
    public void onlyTheUnchangedSignatureOfTheKeyVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // Signed as UTF-8 bytes; verifyPurchase must check exactly these bytes for the first
        // assertion to pass.
        String data = "{\"purchaseState\":0,\"purchaseToken\":\"tok\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        byte[] signature = signer.sign();
        // The public key is passed as Base64 of its X.509 encoding, the form that getEncoded
        // returns for RSA.
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());

        assertTrue(PurchaseSecurity.verifyPurchase(key, data, Base64.getEncoder().encodeToString(signature)));
        // A 2048-bit key gives a 256-byte signature, so index 10 exists; flipping a single bit
        // must make verification fail.
        signature[10] ^= 1;
        assertFalse(PurchaseSecurity.verifyPurchase(key, data, Base64.getEncoder().encodeToString(signature)));
    }
}
