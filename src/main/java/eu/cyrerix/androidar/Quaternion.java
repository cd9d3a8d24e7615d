package eu.cyrerix.androidar;

/**
 * Orientation that CyrerixAR fills and the Unity host reads by its fields.
 */
public class Quaternion {
    public float x;
    public float y;
    public float z;
    public float w;

    public void set(float x, float y, float z, float w)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
