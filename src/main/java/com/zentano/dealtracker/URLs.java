/*
 * Builds each server endpoint address once, when the class loads, by appending a script name to
 * one root URL; other classes read these constants when sending requests.
 */
package com.zentano.dealtracker;

public class URLs {

    /**
     * The trailing slash is required, because every endpoint is formed by plain string
     * concatenation. The system property "dealtracker.root" points runs at another server.
     */
    private static final String ROOT_URL = System.getProperty("dealtracker.root", "https://api.service.example/");

    /**
     * Every endpoint below is fixed when the class initializes, so setting "dealtracker.root"
     * after that point does not change any of them.
     */
    public static final String URL_LOGIN = ROOT_URL + "login.php";

    public static final String URL_REGISTER = ROOT_URL + "register.php";

    public static final String URL_NOTIFYERROR = ROOT_URL + "notifyerror.php";

    /**
     * notifyInstall in StartUpActivity posts the device ID here, and only a reply whose "error"
     * field is false leads to a stored login.
     */
    public static final String URL_NOTIFYINSTALL = ROOT_URL + "notifyinstall.php";

    public static final String URL_KRYXSEARCH = ROOT_URL + "search.php";

    public static final String URL_KRYXSEARCHURL = ROOT_URL + "searchurl.php";

    public static final String URL_KRYXSERVICESTATUS = ROOT_URL + "checkstatus.php";

    public static final String URL_KRYXPRICETREND = ROOT_URL + "pricetrend.php";

    public static final String URL_KRYXPUSHMESSAGE = ROOT_URL + "pushmessage.php";

    public static final String URL_KRYXHOTELSEARCH = ROOT_URL + "hotelsearch.php";

    public static final String URL_KRYXHOTELSEARCHURL = ROOT_URL + "hotelsearchurl.php";

    public static final String URL_KRYXRECOMMEND = ROOT_URL + "recommend.php";

    public static final String URL_KRYXSTOCKSEARCH = ROOT_URL + "stocksearch.php";

    public static final String URL_KRYXSTOCKTRACK = ROOT_URL + "stocktrack.php";

    public static final String URL_KRYXFAQ = ROOT_URL + "faq.php";

    public static final String URL_KRYXVOUCHER = ROOT_URL + "vouchers.php";

    public static final String URL_KRYXTRENDING = ROOT_URL + "trending.php";

}
