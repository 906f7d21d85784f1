package com.elrimex.sensorapi;

/**
 * The address and RSSI of one scanned sensor, ordered strongest signal first.
 */
public class IdRssiPair implements Comparable<IdRssiPair> {

	private String id;
	private int rssi;

	public IdRssiPair(String id, int rssi) {
		this.id = id;
		this.rssi = rssi;
	}

	public String getId() {
		return id;
	}

	public int getRssi() {
		return rssi;
	}

	@Override
	public int compareTo(IdRssiPair other) {
		return Integer.compare(other.rssi, rssi);
	}
}
