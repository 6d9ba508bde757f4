/*
 * Builds one gateway request for each of the two order steps, under "so" with named parameters.
 * Each method returns what ResponseParser.fromResult gives for that request. Any exception raised
 * while building or sending is printed and replaced by ResponseParser.unknownError().
 */
package com.galnovio.wonderfie.payment.service;

import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;

public class PaymentService {

	public static LoadResult createStorageOrder(StorageItem item) {
		try {
			GatewayUrl url = new GatewayUrl("so", "StorageSo", true, true);
			url.addParam("ItemCode", item.getItemCode());
			// Numbers are sent as their decimal text, so quantity 1 becomes "1" and price 2.5f
			// becomes "2.5".
			url.addParam("Qty", item.getDefaultQty() +"");
			url.addParam("Price", item.getPrice() + "");
			url.addParam("Currency", item.getCurrency());
			return ResponseParser.fromResult(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ResponseParser.unknownError();
	}

	public static LoadResult createPaymentOrder(String soNbr, String soChkcode, float soAmount, String payment, String paymentResult) {
		try {
			GatewayUrl url = new GatewayUrl("so", "StoragePayment");
			url.addParam("SoNbr", soNbr);
			url.addParam("SoChkCode", soChkcode);
			url.addParam("SoAmount", String.valueOf(soAmount));
			url.addParam("Payment", payment);
			url.addParam("PaymentInfo", paymentResult);
			return ResponseParser.fromResult(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ResponseParser.unknownError();
	}
}
