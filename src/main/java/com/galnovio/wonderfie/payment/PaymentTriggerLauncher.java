package com.galnovio.wonderfie.payment;

/**
 * The entry to execute all {@link com.galnovio.wonderfie.payment.IPaymentTrigger IPaymentTrigger} implementations.<br>
 * It will execute {@link com.galnovio.wonderfie.payment.IPaymentTrigger#paymentSuccess() IPaymentTrigger.paymentSuccess()} method.<br>
 * A new instance will be created for each {@link com.galnovio.wonderfie.payment.IPaymentTrigger IPaymentTrigger} implementation and will not be reused.
 * 
 * @see com.galnovio.wonderfie.payment.IPaymentTrigger IPaymentTrigger
 */
public class PaymentTriggerLauncher {
	
	public static void notifyPaymentSuccess() {
		String[] triggers = IPaymentTrigger.triggers;
		for (int i = 0; i < triggers.length; i++) {
			// Each trigger is loaded, created and run inside its own try block, so a missing class
			// or a failing trigger is only printed and the remaining triggers still run.
			try {
		        Class<?> implementer = Class.forName(triggers[i]);
		        IPaymentTrigger paymentTrigger= (IPaymentTrigger) implementer.newInstance();
		        paymentTrigger.paymentSuccess();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
