/*
 * Checked exception that carries nothing beyond an optional detail message.
 */
package com.galnovio.wonderfie.payment.billing;

public class PaymentException extends Exception {

    public PaymentException() {
        super();
    }

    public PaymentException(String detailMessage) {
        super(detailMessage);
    }

}
