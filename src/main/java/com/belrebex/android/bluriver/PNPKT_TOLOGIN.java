/*
 * Holds 11-byte user and pass arrays and two dummy bytes, all zero-filled.
 */
package com.belrebex.android.bluriver;

class PNPKT_TOLOGIN{
	byte[]user=new byte [11]; 
	byte[]pass=new byte [11]; 
	byte[] dummy=new byte [2]; 

	public PNPKT_TOLOGIN(){
		for(int i=0; i<user.length; i++){
			user[i]=pass[i]=0;
		}
	}
}
