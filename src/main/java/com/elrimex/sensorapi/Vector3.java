package com.elrimex.sensorapi;

/**
 * Simple Vector 3 class
 */

public class Vector3 {
    /**
     * Fields and setters are package-private, so outside this package a Vector3 can only be read.
     */
    float x;
    float y;
    float z;

    /**
     * Default constructor, 0
     */
    public Vector3() {
        this(0f, 0f, 0f);
    }

    /**
     * Constructor
     * @param x the x component
     * @param y the y component
     * @param z the z component
     */
    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copy constructor
     * @param otherVector3 other vector to be copied
     */
    public Vector3(Vector3 otherVector3) {
        // Each component is read through its own locked getter, so the three are not taken as one
        // atomic snapshot.
        this.x = otherVector3.getX();
        this.y = otherVector3.getY();
        this.z = otherVector3.getZ();
    }

    public float getX() {
        synchronized (this) {
            return x;
        }
    }

    void setX(float x) {
        this.x = x;
    }

    public float getY() {
        synchronized (this) {
            return y;
        }
    }

    void setY(float y) {
        this.y = y;
    }

    public float getZ() {
        synchronized (this) {
            return z;
        }
    }

    void setZ(float z) {
        this.z = z;
    }
}
