/*
 * Replaces each ${i} placeholder in a string with the i-th argument; for example, ${0} becomes
 * "3".
 */
package com.selririx.smith.parkingfee;

public class Util
{
    public static String replace(String origin, String... params)
    {
        for (int i = 0; i < params.length; i++)
        {
            origin = origin.replaceAll("\\$\\{" + i + "\\}", params[i]);
        }
        return origin;
    }
}
