package android.util;

/** A vivo phone's feature flags, as MainActivity.hasNotchInScreenAtVoio looks them up by reflection. */
public class FtFeature {

    public static int features;

    public static boolean isFeatureSupport(int mask) {
        return (features & mask) != 0;
    }
}
