package com.belrebex.android.bluriver;

class PNPKT_SETPERMIT_XO{
	byte[]serverName=new byte [15]; // 접속 서버 이름 
	byte[]dummy=new byte [7]; 
	int   product=0; // product code 
	int   verProduct=0; // product 버전 
	int   permit=0; //permit의 상위 16비트에 버전 정보가 있다. 
	int   subPermit=0; 
	byte  ptzPriv=0; 
	byte  regUser=0; 

	/**
	 * Like PNPKT_SETPERMIT, but dummy has 7 bytes, filled 0 to 6, and there is no verFile or
	 * channel.
	 */
	public PNPKT_SETPERMIT_XO(){
		for(int i=0; i<7; i++) dummy[i]=(byte)i;
		for(int i=0; i<15; i++) serverName[i]=0;
	}	
}
