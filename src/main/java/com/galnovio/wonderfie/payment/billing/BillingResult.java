package com.galnovio.wonderfie.payment.billing;

/**
 * Outcome of a billing operation: the billing service's response code (0 = OK) and a message.
 */
public class BillingResult {

    public static final int RESPONSE_OK = 0;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
