// Stand-in for the in-app billing library's purchase record (billing service); the stand-in never makes one.
package com.anjlab.android.iab.v3;

/**
 * Holds no fields here, while the library's record carries the purchase data.
 */
public class TransactionDetails {
}
