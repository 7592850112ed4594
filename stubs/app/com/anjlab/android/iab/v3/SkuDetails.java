// Stand-in for the in-app billing library's product listing (billing service); the stand-in never lists one.
package com.anjlab.android.iab.v3;

public class SkuDetails {

	public String priceText;
}
