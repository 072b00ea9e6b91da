/*
 * Reads five ask or bid prices and the symbol from pipe-delimited feed messages by fixed field
 * position, and returns the sell or buy order-by-price arrays of an MCXMarketPicture.
 */
package com.evranix.feedprovider;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Utils {
    public static double[] getAsk(String message){
        // String.split drops trailing empty fields, so a message ending in blank fields can fail
        // the length check.
        String[] tmp = message.split("\\|");
        // More than 54 fields ensures index 54, the last one read, exists; ask prices sit every
        // fourth field from 38.
        if(tmp.length<=54)
            return new double[0];
        double[] d = new double[5];
        try {
            d[0] = Double.parseDouble(tmp[38]);
            d[1] = Double.parseDouble(tmp[42]);
            d[2] = Double.parseDouble(tmp[46]);
            d[3] = Double.parseDouble(tmp[50]);
            d[4] = Double.parseDouble(tmp[54]);
            return d;
        } catch (NumberFormatException ex) {
            Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
            return new double[0];
        }
        
    }
	
    public static MCXMarketPicture.OrderByPrice[] getAsk(MCXMarketPicture message){
            return message.orderByPriceSell;
        
        
    }
	
	public static MCXMarketPicture.OrderByPrice[] getBid(MCXMarketPicture message){
            return message.orderByPriceBuy;
        
        
    }
	
    public static double[] getBid(String message){
        String[] tmp = message.split("\\|");
        // More than 34 fields covers index 29; bid prices sit every third field from 17.
        if(tmp.length<=34)
            return new double[0];
        double[] d = new double[5];
        try {
            d[0] = Double.parseDouble(tmp[17]);
            d[1] = Double.parseDouble(tmp[20]);
            d[2] = Double.parseDouble(tmp[23]);
            d[3] = Double.parseDouble(tmp[26]);
            d[4] = Double.parseDouble(tmp[29]);
            return d;
        } catch (NumberFormatException ex) {
            Logger.getLogger(Utils.class.getName()).log(Level.SEVERE, null, ex);
            return new double[0];
        }
        
    }
    
    public static String getSymbol(String message){
        String[] tmp = message.split("\\|");
        // Fewer than eight fields gives null rather than an index exception.
        if(tmp.length<=7)
            return null;
        return tmp[7];
    }

    public static boolean isExpired() {
        return false;
    }
    
    
}
