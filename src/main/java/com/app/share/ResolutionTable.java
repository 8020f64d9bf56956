/*
 * Holds a fixed list of named video sizes, each with two bitrate bounds, and picks the entry that
 * best fits a requested width and height. The single instance is built on the first getInstance()
 * call, and its list is not changed after that. findResolution takes the first entry whose width
 * reaches the request and the first entry whose height reaches it, then keeps whichever of the two
 * has the closer aspect ratio.
 */
package com.app.share;

import java.util.ArrayList;
import java.util.List;

public class ResolutionTable {
	private static ResolutionTable instance = null;
	
	private List<Resolution> resolutions = new ArrayList<Resolution>();	
	/**
	 * Caches the list size; it is set once, at the end of the constructor.
	 */
	private int count = 0;
	
	public static class Resolution {
		  public String name;
		  public int minBitrate;
		  public int maxBitrate;
		  public int width;
		  public int height;
		  public float aspectRatio;
		  
		  public Resolution(String name, int minBitrate, int maxBitrate, int width, int height) {
		    this.name = name;
		    this.minBitrate = minBitrate;
		    this.maxBitrate = maxBitrate;
		    this.width = width;
		    this.height = height;
		    if (height > 0) {
		      // The ratio is rounded to three decimals, so 1280x720 gives 1.7777, which becomes
		      // 1.778. A zero or negative height leaves it at 0.
		      this.aspectRatio = Math.round((float) width / height * 1000f) / 1000f;
		    }
		  }		  
	}
	
	private ResolutionTable(){
		// List order matters because findResolution takes the first match. Widths never decrease
		// down the list, but heights do (400x240 follows 352x288), so the height match is the
		// first in list order, not the smallest height.
		resolutions.add(new Resolution("QCIF(176X144)96K",96,192,176,144));
		resolutions.add(new Resolution("(320X240)145K",145, 291, 320, 240));
		resolutions.add(new Resolution("CIF(352X288)192K",192, 384, 352, 288));
		resolutions.add(new Resolution("(400X240)182K", 182, 364, 400, 240));
		resolutions.add(new Resolution("(432X240)196K",196, 393, 432, 240));
		resolutions.add(new Resolution("(480X272)247K",247, 495,480, 272));
		resolutions.add(new Resolution("(480X320)291K",291, 582,480, 320));
		resolutions.add(new Resolution("(480X360)327K",327, 655,480, 360));
		resolutions.add(new Resolution("VGA(640X480)582K",582, 1164, 640, 480));
		resolutions.add(new Resolution("2CIF(704X288)384K",384, 768, 704, 288));
		resolutions.add(new Resolution("4CIF(704X576)768K", 768, 1536, 704, 576));
		resolutions.add(new Resolution("(720X480)655K", 655, 1309, 720, 480));
		resolutions.add(new Resolution("(720X576)758K", 758, 1571, 720, 576));
		resolutions.add(new Resolution("(800X480)727K", 727, 1455, 800, 480));
		resolutions.add(new Resolution("(800X600)909K", 909, 1818, 800, 600));
		resolutions.add(new Resolution("(854X480)776K",776, 1553, 854, 480));
		resolutions.add(new Resolution("(960X540)982K", 982, 1964, 960, 540));
		resolutions.add(new Resolution("(1024X576)1164K",1164, 2327, 1024, 576));
		resolutions.add(new Resolution("(1024X768)1489K", 1489, 2979, 1024, 768));
		resolutions.add(new Resolution("720P(1280X720)1745K", 1745, 3491, 1280, 720));
		resolutions.add(new Resolution("(1280X960)2327", 2327, 4655, 1280, 960));
		resolutions.add(new Resolution("(1536X1152)3351K", 3351, 6703, 1536, 1152));
		resolutions.add(new Resolution("(1600X912)2764K", 2764, 5527, 1600, 912));
		resolutions.add(new Resolution("UXGA(1600X1200)3636K", 3636, 7273, 1600, 1200));
		resolutions.add(new Resolution("1080P(1920X1080)3927K", 3927, 7855, 1920, 1080));
		resolutions.add(new Resolution("(1920X1152)4189K", 4189, 8378, 1920, 1152));
		resolutions.add(new Resolution("(1920X1200)4364K", 4364, 8727, 1920, 1200));
		resolutions.add(new Resolution("QXGA(2048X1536)5958K", 5958, 11916, 2048, 1536));
		resolutions.add(new Resolution("(2408X1440)6567K", 6567, 13135, 2408, 1440));
		resolutions.add(new Resolution("(2560X1600)7758K", 7758, 15515, 2560, 1600));
		resolutions.add(new Resolution("(2560X1920)9309K",9309, 18618, 2560, 1920));
		count = resolutions.size();
	}
	
	public static ResolutionTable getInstance(){
		if(null == instance){
			instance = new ResolutionTable();
		}
		return instance;
	}
	
	public Resolution findResolution(int width,int height){
		List<Resolution> listItem = new ArrayList<Resolution>();
		int i;
		// Example: a width of 500 skips every entry up to 480 wide and stops at VGA 640x480.
		for(i=0;i<count;i++){
			Resolution resolution = resolutions.get(i);
			if(resolution.width>=width){
				listItem.add(resolution);
				break;
			}
		}
		
		for(i=0;i<count;i++){
			Resolution resolution = resolutions.get(i);
			if(resolution.height>=height){
				listItem.add(resolution);
				break;
			}
		}
		
		Resolution result = null;
		int size = listItem.size();
		if(size==0){
			// Reached only when neither dimension fits, that is, a width above 2560 and a height
			// above 1920; the largest entry is then returned.
			result = resolutions.get(count - 1);
		}else if(size==1){
			// Only one dimension matched. For example, 2600x100 has no width match, and the height
			// loop stops at QCIF 176x144, which is returned.
			result = listItem.get(0);
		}else {
			// pick the candidate whose aspect ratio is closest to the requested one
			float[] array = new float[3];
			// Example: a 1000x700 request gives 1.429. The width match 1024x576 (1.778) is 0.349
			// off and the height match 1024x768 (1.333) is 0.096 off, so 1024x768 is chosen.
			array[0] = Math.round((float) width / height * 1000f) / 1000f;
			array[1] = Math.abs(array[0]-listItem.get(0).aspectRatio);
			array[2] = Math.abs(array[0]-listItem.get(1).aspectRatio);
			// Both candidates can be the same entry; on equal distance the width match wins.
			if(array[1]<=array[2]){
				result = listItem.get(0);
			}else{
				result = listItem.get(1);
			}
		}
		listItem.clear();
		return result;
	}
}
