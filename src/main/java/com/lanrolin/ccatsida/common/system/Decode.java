/*
 * Turns each pair of input characters into one char. Both characters are found by linear search in
 * basedecdata, their decodevar entries form the high and low 4 bits, and bit 0x20 is then flipped.
 */
package com.lanrolin.ccatsida.common.system;


public class Decode {

    public Decode() {
    }

    public static String getdesecret(String basedecodeico) {

        int len = basedecodeico.length() * 2;
        char[] predeployed = new char[len + 1];
        char[] digits = new char[len + 1];
        final int[] decodevar = {};
        final char[] basedecdata = {};
        char[] baseinput;
        int sourcedata;
        int descdata;

        baseinput = basedecodeico.toCharArray();
        len = basedecodeico.length();
        int i = 0;
        int j = 0;

        while (i < len && baseinput[i] != 0) {

            predeployed[j] = baseinput[i] ;
            sourcedata = 0;
            // The search leaves sourcedata one past the match, hence the - 1 below: a match at
            // slot 3 stops with sourcedata at 4 and reads decodevar[3].
            while (sourcedata < 16 &&
                   (predeployed[j] != basedecdata[sourcedata++])) {
            }

            // Reads baseinput[i + 1], so the input must have an even length.
            digits[j] = baseinput[i + 1];
            descdata = 0;
            while (descdata < 16 &&
                   (digits[j] != basedecdata[descdata++])) {
            }
            predeployed[j] = (char) ((decodevar[sourcedata - 1] << 4) +
                decodevar[descdata - 1]);
            predeployed[j] = (char)(predeployed[j] ^ 0x20);
            i += 2 ;
            j++;
        }
        predeployed[j] = 0;
        String retValue = (String.valueOf(predeployed));

        return retValue;
    }

}
