/*
 * Builds one fixed 29-character string once, when the class is first loaded, and exposes it as a
 * public constant. An anonymous object with a single int scratch field fills a byte array one
 * element at a time and converts it to a String, so the value exists only as code, not as a
 * literal. IntegrityChecker.verifySignature compares this constant, by exact equality, with the
 * Base64 text of each signing certificate digest.
 */
package app.core;

final public class StringDecoder {

    /**
     * Computed during class initialisation, so later reads do no work; the anonymous object is
     * discarded after decode returns.
     */
    public static final String decodedValue = new Object() {
        int t;

        public String decode() {
            // Each element takes the low 8 bits of an unsigned right shift of a constant; for
            // example t >>> 19 keeps bits 19 to 26 of t, and the byte cast drops everything above
            // them.
            byte[] buf = new byte[29];
            t = -1282011930;
            buf[0] = (byte) (t >>> 19);
            t = 1570674321;
            buf[1] = (byte) (t >>> 18);
            t = -445961000;
            buf[2] = (byte) (t >>> 13);
            t = 1753533371;
            buf[3] = (byte) (t >>> 3);
            t = 1895520536;
            buf[4] = (byte) (t >>> 2);
            t = -1305850901;
            buf[5] = (byte) (t >>> 19);
            t = -219843422;
            buf[6] = (byte) (t >>> 12);
            t = 1273057570;
            buf[7] = (byte) (t >>> 8);
            t = 1331504370;
            buf[8] = (byte) (t >>> 10);
            t = -1150672212;
            buf[9] = (byte) (t >>> 19);
            t = 238950687;
            buf[10] = (byte) (t >>> 21);
            t = 2078460016;
            buf[11] = (byte) (t >>> 5);
            t = 622842588;
            buf[12] = (byte) (t >>> 23);
            t = 1737473673;
            buf[13] = (byte) (t >>> 20);
            t = 330122639;
            buf[14] = (byte) (t >>> 4);
            t = 1312382422;
            buf[15] = (byte) (t >>> 21);
            t = -56616252;
            buf[16] = (byte) (t >>> 17);
            t = -434413490;
            buf[17] = (byte) (t >>> 11);
            t = 1252576355;
            buf[18] = (byte) (t >>> 17);
            t = -140155978;
            buf[19] = (byte) (t >>> 13);
            t = -1705340891;
            buf[20] = (byte) (t >>> 23);
            t = 415685718;
            buf[21] = (byte) (t >>> 22);
            t = -1652084540;
            buf[22] = (byte) (t >>> 13);
            t = 471368649;
            buf[23] = (byte) (t >>> 14);
            t = 149282162;
            buf[24] = (byte) (t >>> 18);
            t = 961744277;
            buf[25] = (byte) (t >>> 6);
            t = -576228693;
            buf[26] = (byte) (t >>> 3);
            t = 1215987195;
            buf[27] = (byte) (t >>> 17);
            t = 659085;
            buf[28] = (byte) (t >>> 16);
            // Bytes are turned into text with the platform default charset; the comparison in
            // verifySignature needs this result to match the encoded digest character for
            // character.
            return new String(buf);
        }
    }.decode();
}
