package com.sollevel.themis;

import com.sollevel.util.Logger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Security;

import org.spongycastle.asn1.nist.NISTNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECKeyGenerationParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECFieldElement;
import org.spongycastle.math.ec.ECPoint;

/**
 * Singleton holding the curve chosen by the last generateKeyPair call. getServerPublicKey reads
 * that curve, so a key pair must be generated first.
 */
public class HexUtils {
    private final static String logTag = "a";
    private static HexUtils instance = null;
    private ECDomainParameters domain = null;
    private X9ECParameters params = null;

    static {
        // adds the BouncyCastle provider to java security
        Security.addProvider(new BouncyCastleProvider());
    }

    private HexUtils() {
    }

    /**
     * Masks each nibble with 0xf so negative bytes still give two digits, e.g. (byte)0xA7 becomes
     * "A7" and -1 becomes "FF".
     */
    private static void appendHexByte(StringBuffer buffer, byte b) {
        String hexDigits = "0123456789ABCDEF";
        buffer.append(hexDigits.charAt((b >> 4) & 0xf));
        buffer.append(hexDigits.charAt(b & 0xf));
    }

    /**
     * Left-pads with zero bytes to exactly 66 bytes; input is expected to be at most 66 bytes
     * long. A 65-byte input gets one leading zero byte.
     */
    public static byte[] padTo66Bytes(byte[] in) {
        byte[] output = new byte[66];
        int offset = 66 - in.length;
        int i = 0;

        while (i != offset) {
            output[i] = 0;
            i++;
        }

        System.arraycopy(in, 0, output, offset, in.length);
        return output;
    }

    /**
     * Uppercase hex, two characters per byte; null yields an empty string, never null.
     */
    public static String toHex(byte[] data) {
        if (data == null) return "";
        int length = data.length;
        StringBuffer buffer = new StringBuffer(2 * length);
        for (int i = 0; i < length; i++) {
            appendHexByte(buffer, data[i]);
        }
        return buffer.toString();
    }

    /**
     * Calculate a shared secret using client key pair and server public key
     * The shared secret would be used as the seed value for AES secret key generation
     *
     * @param privateKey : client generated private key
     * @param publicKey: server provided public key
     * @return a byte array, which is the shared secret
     */
    public byte[] doECDH(CipherParameters privateKey, ECPublicKeyParameters publicKey) {
        byte[] result = null;
        try {
            ECDHBasicAgreement agreement = new ECDHBasicAgreement();
            agreement.init(privateKey);
            BigInteger agreed = agreement.calculateAgreement(publicKey);
            // toByteArray is signed big-endian, so the length varies: an extra leading zero byte
            // when the top bit is set, fewer bytes when the high bytes are zero.
            result = agreed.toByteArray();
        } catch (Exception e) {
            Logger.e(logTag, e.getMessage());
        }
        // Null when any step of the agreement throws.
        return result;
    }

    /**
     * Generate the EC key pair using given curve name.
     * The client key pair is usually created a local variable. Public key is sent to server. Private key
     * is used in the key agreement step.
     *
     * @param curveName: used for the key generation
     */
    public AsymmetricCipherKeyPair generateKeyPair(String curveName) {
        // Overwrites the shared curve fields on every call, so a later getServerPublicKey always
        // uses the most recent curve.
        params = NISTNamedCurves.getByName(curveName);
        domain = new ECDomainParameters(params.getCurve(), params.getG(), params.getN(), params.getH(), params.getSeed());
        // Generate a private key and a public key
        AsymmetricCipherKeyPair pair;
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        ECKeyGenerationParameters keyGenParams = new ECKeyGenerationParameters(domain, new SecureRandom());
        generator.init(keyGenParams);
        pair = generator.generateKeyPair();

        return pair;
    }

    public static synchronized HexUtils getInstance() {
        if (instance == null)
            instance = new HexUtils();
        return instance;
    }

    /**
     * x and y are plain hex strings with no prefix. Returns null on any failure, including when no
     * key pair has been generated yet.
     */
    public ECPublicKeyParameters getServerPublicKey(String x, String y) {
        // Step 1 need to retrieve an ECPublicKeyParameters Q from server, and the xHex & yHex fields
        ECPublicKeyParameters server = null;
        try {
            // Only prime-field curves pass this cast; any other curve raises an exception here,
            // which is caught, and null is returned.
            ECCurve.Fp curveFp = (ECCurve.Fp) domain.getCurve();

            BigInteger xCoord = new BigInteger(x, 16);
            ECFieldElement.Fp xFp = new ECFieldElement.Fp(curveFp.getQ(), xCoord);
            BigInteger yCoord = new BigInteger(y, 16);
            ECFieldElement.Fp yFp = new ECFieldElement.Fp(curveFp.getQ(), yCoord);

            ECCurve curve = params.getCurve();
            ECPoint pointFp = new ECPoint.Fp(curve, xFp, yFp);

            server = new ECPublicKeyParameters(pointFp, domain);
        } catch (Exception e) {
            Logger.e(logTag, e.getMessage());
        }
        return server;
    }

    public byte[] getSha256Digest(byte[] input) {
        SHA256Digest digest = new SHA256Digest();
        // Always 32 bytes. The input must not be null.
        byte[] returnCode = new byte[digest.getDigestSize()];
        digest.update(input, 0, input.length);
        digest.doFinal(returnCode, 0);
        return returnCode;
    }
}
