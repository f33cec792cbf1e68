/*
 * Encrypts data with SM2 on the sm2p256v1 curve using BouncyCastle's SM2Engine, taking a raw
 * uncompressed public key. Inputs are checked in a fixed order, and each failure maps to its own
 * ErrorCode. The engine's C1‖C2‖C3 output is reordered to C1‖C3‖C2 before it is returned.
 */
package app.net.tls;

import java.math.BigInteger;
import java.security.SecureRandom;

import lombok.SneakyThrows;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2算法加密
 */
public final class Sm2Encryptor {

    static {
        System.setProperty("org.bouncycastle.asn1.allow_unsafe_integer", "true");
    }

    private final static byte[] defaultUserId = "1234567812345678".getBytes();

    public static Sm2Encryptor create() {
        return new Sm2Encryptor();
    }

    /**
     * SneakyThrows lets the checked CryptoException escape although no throws clause is declared.
     */
    @SneakyThrows
    public static byte[] encrypt(byte[] pubKey, byte[] data) {
        if (pubKey == null) {
            throw new CryptoException(ErrorCode.E10400);
        }

        if (data == null) {
            throw new CryptoException(ErrorCode.E10400);
        }

        if (data.length == 0) {
            throw new CryptoException(ErrorCode.E10415);
        }

        // Only the uncompressed form is accepted: one 0x04 prefix byte, then a 32-byte X and a
        // 32-byte Y.
        if (pubKey.length != 65) {
            throw new CryptoException(ErrorCode.E10417);
        }

        if (pubKey[0] != 0x04) {
            throw new CryptoException(ErrorCode.E10403);
        }

        ECPublicKeyParameters ecPublicKeyParameters;

        // Any failure while building the point or the key parameters, such as coordinates those
        // parameters reject, is reported as E10416.
        try {
            byte[] xToArray = new byte[32];
            byte[] yToArray = new byte[32];
            System.arraycopy(pubKey, 1, xToArray, 0, 32);
            System.arraycopy(pubKey, 33, yToArray, 0, 32);
            // Signum 1 reads each coordinate as unsigned, so a leading byte of 0x80 or more stays
            // positive.
            BigInteger x = new BigInteger(1, xToArray);
            BigInteger y = new BigInteger(1, yToArray);

            ECCurve sm2P256 = ECNamedCurveTable.getParameterSpec("sm2p256v1").getCurve();
            ECPoint ecPoint = sm2P256.createPoint(x, y);
            ECParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
            ecPublicKeyParameters = new ECPublicKeyParameters(ecPoint, new ECDomainParameters(parameterSpec.getCurve(), parameterSpec.getG(), parameterSpec.getN(), parameterSpec.getH(), parameterSpec.getSeed()));
        } catch (Exception e) {
            throw new CryptoException(ErrorCode.E10416);
        }

        SM2Engine engine = new SM2Engine();
        SecureRandom secureRandom = new SecureRandom();
        engine.init(true, new ParametersWithRandom(ecPublicKeyParameters, secureRandom));

        try {
            byte[] dataEncrypted = engine.processBlock(data, 0, data.length);

            // Output length is 65 (the C1 point) plus the data length plus 32 (the C3 digest), so
            // 97 is the floor; since non-empty input is already required, real output is at least
            // 98.
            if (dataEncrypted == null || dataEncrypted.length < 97) {
                throw new CryptoException(ErrorCode.E10406);
            }

            // For 10 bytes of data the engine gives 107 bytes, with C1 at 0–64, C2 at 65–74 and C3
            // at 75–106. The copies below put C1 at 0–64, C3 at 65–96 and C2 at 97–106.
            byte[] sortedBytes = new byte[dataEncrypted.length];

            System.arraycopy(dataEncrypted, 0, sortedBytes, 0, 65);
            System.arraycopy(dataEncrypted, dataEncrypted.length - 32, sortedBytes, 65, 32);
            System.arraycopy(dataEncrypted, 65, sortedBytes, 97, dataEncrypted.length - 97);

            return sortedBytes;
        } catch (InvalidCipherTextException e) {
            throw new CryptoException(ErrorCode.E10200, e);
        }
    }
}
