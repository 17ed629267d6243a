package com.zenrato.bt;

import java.util.Arrays;

public class ZenratoCardBuff {
	private byte[] cardBuff = new byte[0];	// raw card frame as the reader sent it

	/** the CardBuff function keeps a copy of the card frame for the host
	- @param  {byte[]} msrData raw card frame
	- @return {byte[]} the kept frame, for extractCardData
	*/
	public byte[] CardBuff(byte[] msrData) {
		cardBuff = Arrays.copyOf(msrData, msrData.length);
		return cardBuff;
	}
}
