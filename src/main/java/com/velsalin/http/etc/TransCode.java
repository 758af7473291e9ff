/*
 * The two kinds of card switch request, sent by name.
 */
package com.velsalin.http.etc;

public enum TransCode {
	PAYMENT, REVERSAL
}
