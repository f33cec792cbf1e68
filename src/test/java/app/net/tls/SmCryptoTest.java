/*
 * Round-trips the SM crypto helpers: SM4 must decrypt its own output with the same key and IV, and
 * SM2 output must decrypt with Bouncy Castle's engine in C1C3C2 order.
 */
package app.net.tls;

import static org.junit.Assert.assertArrayEquals;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

@RunWith(RobolectricTestRunner.class)
public class SmCryptoTest {
    /**
     * Mixed Chinese and ASCII text, so the bytes include multi-byte UTF-8 sequences.
     */
    private final byte[] text = "一键登录 access code".getBytes(StandardCharsets.UTF_8);

    @Test
    public void sm4DecryptsWhatItEncrypted() {
        // Sixteen ASCII characters give the 16-byte key and IV that SM4 works with.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.UTF_8);
        byte[] cipher = SmCrypto.sm4Encrypt(text, key, iv);
        assertArrayEquals(text, SmCrypto.sm4Decrypt(cipher, key, iv));
    }

    @Test
    public void sm2CipherTextIsC1C3C2ForThePrivateKey() throws Exception {
        ECParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
        ECDomainParameters domain = new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH());
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        // Uncompressed encoding: a 0x04 byte followed by the X and Y coordinates, 65 bytes on this
        // 256-bit curve.
        byte[] publicKey = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);

        byte[] cipher = SmCrypto.sm2Encrypt(text, publicKey);

        // Decrypting with an engine fixed to C1C3C2 pins the byte order sm2Encrypt must produce;
        // init with false selects decryption with the private key.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, pair.getPrivate());
        assertArrayEquals(text, engine.processBlock(cipher, 0, cipher.length));
    }
}
