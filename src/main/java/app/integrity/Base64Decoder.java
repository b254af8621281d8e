package app.integrity;

/**
 * Stand-in: the real decoder reveals the app's hidden strings, so this one decodes nothing and
 * always throws DecodeException; decryptString then returns null.
 */
public class Base64Decoder
{
    public static byte[] decode(String base64) throws DecodeException
    {
        throw new DecodeException("hidden strings are not decoded in this build");
    }
}
