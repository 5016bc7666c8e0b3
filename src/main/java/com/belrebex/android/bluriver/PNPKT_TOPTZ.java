/*
 * Plain holder of an int start and an int channel, both zero.
 */
package com.belrebex.android.bluriver;

class PNPKT_TOPTZ{
	int start=0; 
	int channel=0; 

	public PNPKT_TOPTZ(){}
}
