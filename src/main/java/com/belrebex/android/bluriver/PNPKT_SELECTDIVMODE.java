/*
 * Plain holder of four int fields, channel, active, newDiv, subDiv, all zero.
 */
package com.belrebex.android.bluriver;

class PNPKT_SELECTDIVMODE{
	int channel=0; 
	int active=0; 
	int newDiv=0; 
	int subDiv=0; 

	public PNPKT_SELECTDIVMODE(){}
}
