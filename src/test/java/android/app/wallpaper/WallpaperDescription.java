package android.app.wallpaper;

/** Empty: Robolectric's wallpaper shadow names this Android 16 class, which SDK 35 lacks. */
public class WallpaperDescription {
}
