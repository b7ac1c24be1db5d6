// Stand-in for the Umeng push SDK: holder of the (obfuscated) request exception k.e that the alias
// calls declare. Nothing throws it here, as there is no push server.
package com.umeng.message.proguard;

public class k {
    public static class e extends Exception {
        public e(String message) {
            super(message);
        }
    }
}
