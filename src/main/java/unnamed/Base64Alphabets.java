package unnamed;

public abstract class Base64Alphabets {

    /**
     * The standard alphabet as 64 ASCII bytes: index 62 is '+' and index 63 is '/'.
     */
    public static final byte[] base64Alphabet;

    static {
        BinaryFactory factory = BinaryFactory.instance;
        String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        base64Alphabet = Utf8Encoder.encode(s).data;
        // The URL-safe alphabet is encoded but its bytes are not kept.
        String s2 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        Utf8Encoder.encode(s2);
    }
}
