package com.alrefen.imcreader.data;

/**
 * Subscription class used for serialising subscription order,
 * title, and sku from the server
 */
public class Subscription {
	
	// Parsing variables for storing the field names
	public static final String JSON_FIELD_NAME = "androidsubslist"; 
	
	// Field names for the parsing strings
	public static final String FIELD_NAME_SUB_SKU = "sku";
	public static final String FIELD_NAME_SUB_ORDER = "order";
	
	// Field names for the price variables
	public static final String FIELD_NAME_SUB_PRICE = "price";
	/**
	 * The constant name says MICRONS, but the key string is "price_amount_micros", and the key
	 * string is what parsing matches.
	 */
	public static final String FIELD_NAME_PRICE_AMOUNT_MICRONS = "price_amount_micros";
	public static final String FIELD_NAME_PRICE_CURRENCY_CODE = "price_currency_code";

	//The sku for the subscription
	public static final String SUBSCRIBE_SKU = "com.alrefen.imcreader.data.subscription";

	private Long subscriptionID;
	private int subscriptionOrder;
	private String subscriptionTitle;
	private String subscriptionSku;
	private String subscriptionPrice;

	/**
	 * Price amount in micros and the currency code of the price.
	 */
	private String priceAmountMicros;
	private String priceCurrencyCode;

	public Long getSubscriptionID(){
		return subscriptionID;
	}

	/**
	 * The ID is boxed and may be null.
	 */
	public void setSubscriptionID(Long ID){
		this.subscriptionID = ID;
	}

	public int getSubscriptionOrder(){
		return subscriptionOrder;
	}

	public void setSubscriptionOrder(int order){
		this.subscriptionOrder = order;
	}

	public String getSubscriptionSku(){
		return subscriptionSku;
	}

	public void setSubscriptionSku(String sku){
		this.subscriptionSku = sku;
	}

	public String getSubscriptionTitle(){
		return subscriptionTitle;
	}

	public void setSubscriptionTitle(String title){
		this.subscriptionTitle = title;
	}
	public String getSubscriptionPrice(){
		return subscriptionPrice;
	}

	public void setSubscriptionPrice(String subscriptionPrice){
		this.subscriptionPrice = subscriptionPrice;
	}

	public String getPriceAmountMicros() {
		return priceAmountMicros;
	}

	public void setPriceAmountMicros(String priceAmountMicros) {
		this.priceAmountMicros = priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public void setPriceCurrencyCode(String priceCurrencyCode) {
		this.priceCurrencyCode = priceCurrencyCode;
	}
}
