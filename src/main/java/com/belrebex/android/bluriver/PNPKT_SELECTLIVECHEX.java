/*
 * Plain holder of an int channel and an int pstn, both zero.
 */
package com.belrebex.android.bluriver;

class PNPKT_SELECTLIVECHEX{
	int channel=0; 
	int pstn=0; 

	public PNPKT_SELECTLIVECHEX(){}
}
