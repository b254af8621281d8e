/*
 * Checked exception with a message, raised when encoded input cannot be decoded.
 */
package app.integrity;

public class DecodeException extends Exception
{
    public DecodeException(String message) {super(message);}

}
