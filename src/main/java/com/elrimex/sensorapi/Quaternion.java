package com.elrimex.sensorapi;

/**
 * Class representing an Orientation as a Quaternion
 */

public class Quaternion {

	/**
	 * Setters take no lock; OrientationSet calls them while holding this instance's monitor, the
	 * one the getters use.
	 */
	private float w, x, y, z;
	
	/**
	 * Constructor using a given W,X,Y and Z part
	 * @param w W part
	 * @param x X part
	 * @param y Y part
	 * @param z Z part
	 */
	Quaternion(float w, float x, float y, float z) {
		this.w = w;
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	/**
	 * Default constructor constructs a Quaternion representing
	 * an upright facing forward orientation (no rotation)
	 */
	Quaternion() {
		// Identity rotation, unit length.
		this(1.0f, 0.0f, 0.0f, 0.0f);
	}
	
	/**
	 * Copy constructor for making a copy of a Quaternion
	 * @param toCopy Quaternion to copy
	 */
	Quaternion(Quaternion toCopy) {
		// Each getter locks separately, so a consistent copy needs the caller to hold toCopy's
		// monitor, as OrientationSet does.
		this.w = toCopy.getW();
		this.x = toCopy.getX();
		this.y = toCopy.getY();
		this.z = toCopy.getZ();
	}
	
	/**
	 * Returns the W part of the orientation
	 * @return W part of the orientation
	 */
	public float getW() {
		synchronized(this){
			return w;	
		}
	}

	/**
	 * Sets the W part of the orientation
	 * @param w W part of the orientation
	 */
	void setW(float w) {
		this.w = w;
	}
	
	/**
	 * Returns the X part of the orientation
	 * @return X part of the orientation
	 */
	public float getX() {
		synchronized(this){
			return x;	
		}
	}

	/**
	 * Sets the X part of the orientation
	 * @param x X part of the orientation
	 */
	void setX(float x) {
		this.x = x;
	}

	/**
	 * Returns the Y part of the orientation
	 * @return Y part of the orientation
	 */
	public float getY() {
		synchronized(this){
			return y;	
		}
	}

	/**
	 * Sets the Y part of the orientation
	 * @param y Y part of the orientation
	 */
	void setY(float y) {
		this.y = y;
	}

	/**
	 * Returns the Z part of the orientation
	 * @return Z part of the orientation
	 */
	public float getZ() {
		synchronized(this){
			return z;	
		}
	}

	/**
	 * Sets the Z part of the orientation
	 * @param z Z part of the orientation
	 */
	void setZ(float z) {
		this.z = z;
	}
	
}
