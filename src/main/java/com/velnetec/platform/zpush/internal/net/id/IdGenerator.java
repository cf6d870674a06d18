/*
 * Builds ids from the current time in milliseconds, written in base 64. When several ids are
 * requested in the same millisecond, it adds a dot and a counter.
 */
package com.velnetec.platform.zpush.internal.net.id;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *  唯一Id生成器
 *
 */
public final class IdGenerator {

    private static char[] alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_".toCharArray();
    private static int base = alphabet.length;
    private static int counter = 0;
    private static Map<Character,Integer>  digitIndex = new HashMap<>(base);

    private static String lastPrefix;

    static{
        for(int i=0;i < base ;i++){
            digitIndex.put(alphabet[i],i);
        }
    }



    public static String encodeBase(long number){
        StringBuilder builder = new StringBuilder();
        do{
            // Takes the lowest digit first and inserts it at the front, so the result reads most
            // significant first: 130 gives "22", since 2*64+2 = 130, and the do-while yields "0"
            // for 0.
            builder.insert(0,alphabet[(int)(number % base)]);
            number = number / base;
        }while(number > 0);

        return builder.toString();
    }

    public static String next(){
        String prefix = encodeBase(new Date().getTime());
        // Within one millisecond, the first id is the bare prefix and later ones get .0, .1 and so
        // on.
        if(!prefix.equals(lastPrefix)){
            counter = 0;
            lastPrefix = prefix;
            return prefix;
        }else{
            return prefix + "." + encodeBase(counter++);
        }
    }
    
}
