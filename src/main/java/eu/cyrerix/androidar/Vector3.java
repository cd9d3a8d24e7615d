package eu.cyrerix.androidar;

/**
 * Position that CyrerixAR fills and the Unity host reads by its fields.
 */
public class Vector3 {
    public float x;
    public float y;
    public float z;

    public void set(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
