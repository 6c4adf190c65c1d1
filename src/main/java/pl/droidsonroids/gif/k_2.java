package pl.droidsonroids.gif;

/**
 * Attribute arrays and indices for the custom attributes of the GIF views.
 */
public final class k_2 {

    public static final int[] GifTextureView = new int[]{2130968981, 2130969026};
    /**
     * Each index is its attribute's position in the array above, so entries and indices must
     * change together.
     */
    public static final int GifTextureView_gifSource = 0;
    public static final int GifTextureView_isOpaque = 1;
    public static final int[] GifView = new int[]{2130968978, 2130969152};
    public static final int GifView_freezesAnimation = 0;
    public static final int GifView_loopCount = 1;

}
