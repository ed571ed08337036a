/*
 * Holds four string values (quality, frameRate, resolution, mirror) through getters and setters
 * that store and return them unchanged, with no checks; each field is null until set.
 */
package com.tordetec.nguard.sdsetup;

class SelectChannelInfo {
	String quality;
	String frameRate;
	String resolution;
	String mirror;
	
	public String getQuality() {
		return quality;
	}
	
	public void setQuality(String _quality) {
		quality = _quality ;
	}

	public String getframeRate() {
		return frameRate;
	}
	
	public void setframeRate(String _frameRate) {
		frameRate = _frameRate ;
	}
	
	public String getResolution() {
		return resolution;
	}
	
	public void setResolution(String _resolution) {
		resolution = _resolution;
	}
	
	public String getMirror() {
		return mirror;
	}
	
	public void setMirror(String _mirror) {
		mirror = _mirror;
	}
}
