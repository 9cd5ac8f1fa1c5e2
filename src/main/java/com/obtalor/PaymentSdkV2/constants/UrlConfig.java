package com.obtalor.PaymentSdkV2.constants;

public class UrlConfig {

    // the game server's pay-journal upload
    public static String URL_ADD_PAY_LOG = "http://localhost:8090/pay/log";
}
