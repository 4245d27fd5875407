/*
 * Encrypts request text with a fixed RSA public key. The UTF-8 bytes are cut into chunks that each
 * fit one PKCS#1 v1.5 block, each chunk is encrypted on its own, and the ciphertexts are joined
 * and Base64-encoded. A reader must split the decoded bytes at the key's byte length to decrypt
 * them.
 */
package com.midevio.master.utils.decrypt;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加密工具，请求体用服务端公钥加密
 */
public class CSRsaTool {
    /**
     * 服务端公钥（X.509，Base64）。真实服务端的公钥无法取得，这是 stubs/ad_server_private.key 对应的公钥。
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCSkzzSjATUV7ffaKJ+you8maq4RzAkye0LiM5LFP4BTFeksg0ryCXXrTAl/kZfxXbEroFrgitDMhq4h7NKBrznbxposr/oEEtaecAj1POUyjiF3WCxy50uNaUFLk9eIttaLIP6zGOVOKXhdWZBmrNlni/bPRNZZm+Zu9avk8o6/wIDAQAB";

    /// 加密算法
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * 将UTF-8文本分段加密（每段最多 密钥字节数-11），拼接后以Base64返回
     */
    public static String encrypt(String text) {
        try {
            byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.NO_WRAP);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 v1.5 padding uses 11 bytes, so a 1024-bit modulus carries 128 - 11 = 117
            // plaintext bytes per block.
            int blockSize = ((RSAPublicKey) key).getModulus().bitLength() / 8 - 11;
            byte[] data = text.getBytes("UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // For example, 250 bytes make chunks of 117, 117 and 16, which give three 128-byte
            // ciphertexts. Empty text gives no blocks and an empty string.
            for (int offset = 0; offset < data.length; offset += blockSize) {
                out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, such as key parsing or cipher setup, comes out as an unchecked
            // exception that keeps the cause.
            throw new IllegalStateException("RSA encrypt failed", e);
        }
    }
}
