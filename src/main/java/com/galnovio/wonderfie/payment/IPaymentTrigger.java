package com.galnovio.wonderfie.payment;

/**
 * Runs after a successful purchase. PaymentTriggerLauncher creates each class named in triggers
 * (public no-arg constructor) and calls it.
 */
public interface IPaymentTrigger {

    String[] triggers = {
            "com.galnovio.wonderfie.book.BookTrigger"
    };

    void paymentSuccess();
}
