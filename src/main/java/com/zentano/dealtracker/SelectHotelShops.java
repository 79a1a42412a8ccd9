/*
 * Holds an int flag for each of four hotel sites in a JSONObject, all 0 at start, and hands it out
 * as a JSON string.
 */
package com.zentano.dealtracker;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectHotelShops {

    /**
     * Keys are fixed at the four names set in the constructor; updatechoice only rewrites those,
     * never adding another.
     */
    private final JSONObject hotelshops = new JSONObject();


    private final String AgodaString = "Agoda";
    private final String BookingString = "Booking";
    private final String TripString = "Trip";
    private final String ExpediaString = "Expedia";

    public SelectHotelShops() throws JSONException {

        hotelshops.put(AgodaString, 0);
        hotelshops.put(BookingString, 0);
        hotelshops.put(TripString, 0);
        hotelshops.put(ExpediaString, 0);
    }

    public String getShopsSelectString() {
        return hotelshops.toString();
    }

    /**
     * Matches the exact, case-sensitive name: e.g. updatechoice("Trip", 1) stores 1 and returns
     * true, while "trip" returns false and changes nothing; a null name throws
     * NullPointerException from the string switch. Any int is stored unchecked.
     */
    public boolean updatechoice(String shop, int yesno) throws JSONException {
        switch (shop) {
            case AgodaString:
                hotelshops.remove(AgodaString);
                hotelshops.put(AgodaString, yesno);
                break;

            case BookingString:
                hotelshops.remove(BookingString);
                hotelshops.put(BookingString, yesno);
                break;

            case TripString:
                hotelshops.remove(TripString);
                hotelshops.put(TripString, yesno);
                break;

            case ExpediaString:
                hotelshops.remove(ExpediaString);
                hotelshops.put(ExpediaString, yesno);
                break;

            default:
                return false;
        }
        return true;
    }
}
