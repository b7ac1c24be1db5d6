/*
 * Checks a Base64 SHA1withRSA signature over the UTF-8 bytes of data against one of two embedded
 * public keys, chosen by mode. Any exception yields false, whether it comes from key parsing, a
 * null argument or bad Base64. Callers therefore see malformed input and a bad signature the same
 * way.
 */
package com.valdavel.doctorQH.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 银联支付结果验签：SHA1withRSA，签名为Base64
 */
public class RSAUtil {
    /**
     * 生产环境（"00"）公钥，X.509 DER Base64
     */
    private static final String PUBLIC_KEY_PRODUCT = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDbYE4fvY2tJK35X+WWKgIvrtGpHxNDyZfPgvDVoHzMCA6LpgdWPtUb0PdbSvPTnM6lWR/TtLqmGrb8txUBw+CrasrHc2lDCfM1+24a84OiHOyC6xB5AwKu2IOSyxjUSjRp7OnLcTbufKHg2+mg6XRTXKmzKaC/TOSRCUOWlBDsqwIDAQAB";
    /**
     * 测试环境（"01"）公钥
     */
    private static final String PUBLIC_KEY_TEST = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCeD4vy0zjWm5bx74yGdw6/GdV+AGsC9Ahm3o8+iOqiEzjb3NIN3N4LizSniuiKEztqpGNJFSHHH/hqbACxacnxOICDROYf0AnokQNSCHIrld9xFvEd/GTaz0WGM/DMdGHt2YT0h73wme+tRHWUBkXRTDErHKCX8LXJT9pKF0SflQIDAQAB";

    /**
     * @param data 原文（UTF-8）
     * @param sign Base64签名
     * @param mode "00" 生产环境，"01" 测试环境
     * @return 签名有效时返回true，任何错误都返回false
     */
    public static boolean verify(String data, String sign, String mode) {
        try {
            // Only exactly 01 selects the test key; any other value, null included, uses the
            // production key.
            String key = "01".equals(mode) ? PUBLIC_KEY_TEST : PUBLIC_KEY_PRODUCT;
            // The key is decoded and parsed again on every call; nothing is cached.
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            signature.update(data.getBytes("UTF-8"));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
