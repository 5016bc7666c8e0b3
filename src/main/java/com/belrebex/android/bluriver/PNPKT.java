/*
 * Plain holder of int key and len, short cmd and opt, all zero.
 */
package com.belrebex.android.bluriver;

class PNPKT{
	int key=0; 
	int len=0; 
	short cmd=0; 
	short opt=0; 

	public PNPKT(){}
}
