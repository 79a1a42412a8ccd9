/*
 * Holds an int flag for each of six shops in a JSONObject, starting at 0, updated one name at a
 * time; getShopsSelectString gives the JSON text that SearchUrl sends as kryxshopschoice.
 */
package com.zentano.dealtracker;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectShops {

    /**
     * Always holds exactly the six keys put by the constructor, since updatechoice touches only
     * those names.
     */
    private final JSONObject shops = new JSONObject();

    private final String ShopeeString = "Shopee";
    private final String AmazonString = "Amazon";
    private final String LazadaString = "Lazada";
    private final String Qoo10String = "Qoo10";
    private final String NtucString = "Ntuc";
    private final String GiantString = "Giant";

    public SelectShops() throws JSONException {

        shops.put(ShopeeString, 0);
        shops.put(AmazonString, 0);
        shops.put(LazadaString, 0);
        shops.put(Qoo10String, 0);
        shops.put(NtucString, 0);
        shops.put(GiantString, 0);
    }

    /**
     * Serializes the current flags, e.g. six entries all 0 until updatechoice changes one.
     */
    public String getShopsSelectString() {
        return shops.toString();
    }

    /**
     * Exact, case-sensitive match: updatechoice("Amazon", 1) stores 1 and returns true, but
     * "amazon" returns false and leaves the map as is; a null name throws NullPointerException
     * from the string switch. The int is stored without checking its range.
     */
    public boolean updatechoice(String shop, int yesno) throws JSONException {
        switch (shop) {

            case ShopeeString:
                shops.remove(ShopeeString);
                shops.put(ShopeeString, yesno);
                break;

            case AmazonString:
                shops.remove(AmazonString);
                shops.put(AmazonString, yesno);
                break;

            case LazadaString:
                shops.remove(LazadaString);
                shops.put(LazadaString, yesno);
                break;

            case Qoo10String:
                shops.remove(Qoo10String);
                shops.put(Qoo10String, yesno);
                break;

            case NtucString:
                shops.remove(NtucString);
                shops.put(NtucString, yesno);
                break;

            case GiantString:
                shops.remove(GiantString);
                shops.put(GiantString, yesno);
                break;

            default:
                return false;
        }
        return true;
    }
}
