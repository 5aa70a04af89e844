/*
 * Two attribute ID arrays, plus constants giving the position of each attribute inside its array.
 */
package app.res;

public abstract class StyleableIds {
    public static final int[] LoadingImageView = {2130968774, 2130969115, 2130969116};
    /**
     * Each index constant selects from the array with the same prefix;
     * LoadingImageView_imageAspectRatio = 1 picks the array's second entry.
     */
    public static final int LoadingImageView_circleCrop = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;

    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;

    public static final int[] SignInButton = {2130968722, 2130968842, 2130969458};
}
