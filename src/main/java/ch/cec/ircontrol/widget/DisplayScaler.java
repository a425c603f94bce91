/*
 * Maps layout sizes designed for a source screen onto the measured device window, and keeps one
 * shared percentage scale for fixed-size widgets. measure must run first: it stores the visible
 * window frame, compares the display with a 1280x800 reference to get defaultScale, and sets
 * currentScale. The static helpers such as scaleValue, toScaledFloat, clampPosition and
 * clampVertical read that shared static state. Each instance holds one source size: configure
 * derives a base scale and top and bottom insets from the leftover space, then scaleX and scaleY
 * map source values proportionally. Both pass MATCH_PARENT and WRAP_CONTENT through unchanged.
 */
package ch.cec.ircontrol.widget;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

public class DisplayScaler {

  /**
   * Visible window frame in pixels, written by measure and shared by every instance; shrink mode
   * reduces both sides.
   */
  private static int screenWidth;
  private static int screenHeight;
  /**
   * Left offset that centers the shrunk frame; only measure with shrink set writes it.
   */
  private static int offsetX;

  /**
   * Percent of the 1280x800 reference, taken from the full display metrics.
   */
  private static int defaultScale;
  private static int largeScale;
  /**
   * Percentage used by scaleValue, toScaledFloat and scaleY; it stays 0 until measure runs, and
   * scaleValue then returns its input unchanged.
   */
  private static int currentScale;
  private static DisplayMetrics metrics;
  /**
   * Status bar height stored by measure and reserved by clampVertical.
   */
  private static int statusBarHeight;
  /**
   * Source layout size; a zero argument to configure falls back to the measured screen side.
   */
  private int sourceWidth;
  private int sourceHeight;
  /**
   * Source size as a percent of 1280x800; scaleY uses it to size the reserved band on the source
   * side.
   */
  private int baseScale;
  private boolean usePortrait = false;
  private boolean disabled = false;
  /**
   * Cleared by disableMargins so both inset getters return 0 while the stored offsets stay.
   */
  private boolean enabled = true;

  /**
   * Insets taken from leftover space in configure and read through getTopInset and getBottomInset.
   */
  int offsetTop = 0;
  int offsetBottom = 0;

  /**
   * Picks the portrait divisor from the smaller side, e.g. 1280x800 has a smaller side of 800 and
   * gives 70.
   */
  public static int getLayoutTier(int configWidth, int configHeight) {
    int dim = Math.min(configWidth, configHeight);
    if (dim > 1200) return 130;
    if (dim > 1100) return 105;
    return 70;
  }

  public DisplayScaler(int configWidth, int configHeight, int scale) {
    configure(configWidth, configHeight, scale);
  }

  /**
   * Scales by densityDpi/160 from the system metrics, so it works before measure; 100dp at 320 dpi
   * gives 200.
   */
  public static float dpToPx ( float dp ){
    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
    float    px    = dp * (metrics.densityDpi / 160f);
    return (int)Math.round(px);
  }

  /**
   * Keeps an element inside the current horizontal extent: one larger than the extent is logged
   * and pinned at 0, and an overflow is otherwise centered with useScroll or right-aligned. E.g.
   * width 1280, size 400 and position 1000 give 440 or 880.
   */
  public static int clampPosition(int position, int elemSize, boolean useScroll) {
    int width = screenWidth;

    int orientation = IRControlApplication.getInstance().getResources().getConfiguration().orientation;

    // the measured size may belong to the other orientation
    if ((DisplayScaler.screenWidth < DisplayScaler.screenHeight) &&
        (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
      width = DisplayScaler.screenHeight;
    }

    if ((DisplayScaler.screenWidth > DisplayScaler.screenHeight) &&
        (orientation == Configuration.ORIENTATION_PORTRAIT)) {
      width = DisplayScaler.screenHeight;
    }

    if (position + elemSize > width) {
      if (elemSize > width) {
        Log.logError("Windows size to large to display", LogCategory.UI);
        position = 0;
      } else {
        if (useScroll) {
          position = (width - elemSize) / 2;
        } else {
          position = width - elemSize;
        }
      }
    }
    // Also clamps a negative input position.
    if (position < 0) position = 0;
    return position;
  }

  /**
   * Moves two thirds of the way from the default to the large scale unless the default is already
   * larger; default 100 and large 200 give 200 - 33 = 167.
   */
  public static void updateScale() {
    if (defaultScale > largeScale) {
      currentScale = defaultScale;
    } else {
      currentScale = largeScale - ((largeScale - defaultScale) / 3);
    }
  }

  /**
   * Percentage of the measured width against base, e.g. 1920 over 1280 gives 150.
   */
  public static void setScaleForWidth(int base) {
    currentScale = (100 * screenWidth) / base;
  }


  public static void measure(Activity activity) {
    DisplayScaler.measure(activity, false);
  }

  /**
   * Must run before the other methods that read the static state.
   */
  public static void measure(Activity activity, boolean shrink) {

    Rect r = new Rect();
    Window window = activity.getWindow();
    window.getDecorView().getWindowVisibleDisplayFrame(r);

    screenHeight = r.height();
    screenWidth = r.width();

    if ( shrink ) {
      // take 100dp off the height, keep the aspect ratio and center horizontally
      screenHeight -= DisplayScaler.dpToPx(100);
      // E.g. a 1920x1080 frame losing 200px gets height 880, width 1920*880/1080 = 1564 and
      // offsetX (1920-1564)/2 = 178.
      screenWidth = screenWidth * screenHeight / r.height();

      int spaceleft = r.width() - screenWidth;
      offsetX = spaceleft / 2;
    }

    Resources resources = activity.getApplicationContext().getResources();
    metrics = resources.getDisplayMetrics();
    // Takes the tighter of the long side over 1280 and the short side over 800, e.g. 1920x1080
    // gives min(150, 135) = 135.
    defaultScale = Math.min((100 * Math.max(metrics.widthPixels, metrics.heightPixels) / 1280), (100 * Math.min(metrics.widthPixels, metrics.heightPixels) / 800));
    currentScale = defaultScale;

    // In the executor variant largeScale is 100dp in pixels; a frame whose short side is under 720
    // uses it outright, and larger frames average it with the default.
    if (IRControlApplication.getVariant() == IRControlApplication.VARIANT_EXECUTOR) {
      largeScale = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics);
      if (Math.min(DisplayScaler.getScreenWidth(),DisplayScaler.getScreenHeight()) < 720) {
        currentScale = largeScale;
      } else {
        currentScale = (currentScale + largeScale) / 2;
      }
    }

    int statusBarHeightId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
    statusBarHeight = activity.getResources().getDimensionPixelSize(statusBarHeightId);

  }

  /**
   * The large scale applies only in the executor variant; every other call restores the default.
   */
  public static void setLargeScale(boolean large) {
    if (large && (IRControlApplication.getVariant() == IRControlApplication.VARIANT_EXECUTOR)) {
      currentScale = largeScale;
    } else {
      currentScale = defaultScale;
    }
  }


  public static int getOffsetX() {
    return offsetX;
  }

  /**
   * Needs the metrics stored by measure.
   */
  public static int toPixels(int dp) {
    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
  }

  /**
   * Vertical twin of clampPosition: the overflow test also counts the status bar, but the new
   * position uses only height and elemSize. E.g. height 1080, bar 48, size 500 and position 600
   * give 1148, which overflows, so the result is 580, or 290 with useScroll.
   */
  public static int clampVertical(int position, int elemSize, boolean useScroll) {

    int height = DisplayScaler.screenHeight;

    int orientation = IRControlApplication.getInstance().getResources().getConfiguration().orientation;

    // the measured size may belong to the other orientation
    if ((DisplayScaler.screenWidth < DisplayScaler.screenHeight) &&
        (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
      height = DisplayScaler.screenWidth;
    }

    if ((DisplayScaler.screenWidth > DisplayScaler.screenHeight) &&
        (orientation == Configuration.ORIENTATION_PORTRAIT)) {
      height = DisplayScaler.screenWidth;
    }

    if (position + elemSize + statusBarHeight > height) {
      if (elemSize + statusBarHeight > height) {

        Log.logError("Windows size to large to display", LogCategory.UI);
        position = 0;
      } else {
        if (useScroll) {
          position = (height - elemSize) / 2;
        } else {
          position = height - elemSize;
        }
      }
    }
    if (position < 0) position = 0;
    return position;
  }

  /**
   * Returns the device scale from measure, not an instance's baseScale.
   */
  public static int getBaseScale() {
    return defaultScale;
  }

  /**
   * Equals value times currentScale over 100 as a float, e.g. 16 at 150 gives 24.0; unlike
   * scaleValue, a zero scale yields 0.
   */
  public static float toScaledFloat(int value) {
    float scaledValue = (float) value * (float) currentScale / 150f;
    return scaledValue * 1.5f;
  }

  /**
   * Icon size by width band; widths from 1201 to 2000 all give 480.
   */
  public static int getIconSize(int screenWidth) {
    if (screenWidth > 2000) {
      return (int) (640);
    }
    if (screenWidth > 1900) {
      return (int) (480);
    }
    if (screenWidth > 1200) {
      return (int) (480);
    }
    if (screenWidth > 800) {
      return (int) (330);
    }
    if (screenWidth > 600) {
      return (int) (260);
    }
    return (int)180;
  }

  /**
   * Integer percentage that truncates: 360 at 135 gives 486.
   */
  public static int scaleValue(int basicValue) {
    if (currentScale == 0) {
      return basicValue;
    }
    return (basicValue * currentScale) / 100;
  }

  public static int getScreenWidth() {
    return screenWidth;
  }

  public static int getScreenHeight() {
    return screenHeight;
  }

  public static int getScale() {
    return currentScale;
  }

  /**
   * Read from the live configuration on each call, unlike the sizes stored by measure.
   */
  public static boolean isPortrait() {
    int orientation = IRControlApplication.getInstance().getResources().getConfiguration().orientation;
    return orientation == Configuration.ORIENTATION_PORTRAIT;
  }

  public void configure(int configWidth, int configHeight, int scale) {
    sourceWidth = configWidth;
    sourceHeight = configHeight;
    if (sourceWidth == 0) sourceWidth = DisplayScaler.screenWidth;
    if (sourceHeight == 0) sourceHeight = DisplayScaler.screenHeight;

    // Uses the raw arguments, not the fallbacks, and must be set before the deltas because scaleY
    // reads it; a 1280x800 source gives 100.
    baseScale = Math.min((100 * Math.max(configWidth, configHeight) / 1280), (100 * Math.min(configWidth, configHeight) / 800));
    if (baseScale == 0) {
      baseScale = scale;
    }

    // Offsets are only ever assigned here, so a later call that finds no fitting leftover keeps
    // the earlier insets.
    if ((configHeight > 0) && (configWidth > 0)) {
      int deltaHeight = DisplayScaler.screenHeight - scaleX(configHeight);
      int deltaWidth = DisplayScaler.screenWidth - scaleY(configWidth);

      int alignPercentHeight = 100 * deltaHeight / configHeight;
      // E.g. 100 pixels left over on a configured width of 1280 is 7 percent, which is accepted.
      int alignPercentWidth = 100 * deltaWidth / configWidth;

      // only small leftovers (between 2 and 20 percent) are used as insets
      if (DisplayScaler.isPortrait()) {
        // In portrait, spare height becomes the top inset and spare width the bottom one;
        // landscape swaps them.
        if ((deltaHeight > 0) && (alignPercentHeight > 2) && (alignPercentHeight < 20)) {
          offsetTop = deltaHeight;
        }

        if ((deltaWidth > 0) && (alignPercentWidth > 2) && (alignPercentWidth < 20)) {
          offsetBottom = deltaWidth;
        }
      } else {
        if ((deltaWidth > 0) && (alignPercentWidth > 2) && (alignPercentWidth < 20)) {
          offsetTop = deltaWidth;
        }

        if ((deltaHeight > 0) && (alignPercentHeight > 2) && (alignPercentHeight < 20)) {
          offsetBottom = deltaHeight;
        }
      }
    }
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  /**
   * Checks run in this order: sentinels and disabled pass through, usePortrait hands off to
   * scaleY, and then the value scales by the width less the bottom inset over sourceWidth. E.g.
   * 640 from 1280 onto 1920 gives 960.
   */
  public int scaleX(int basicValue) {

    if ((basicValue == LayoutParams.MATCH_PARENT) || (basicValue == LayoutParams.WRAP_CONTENT)) {
      return basicValue;
    }

    if (disabled) {
      return basicValue;
    }

    if (usePortrait) {
      return scaleY(basicValue);
    }

    if (sourceWidth == 0) {
      return basicValue;
    }
    int sWidth = (screenWidth - getBottomInset());
    return (sWidth * basicValue) / sourceWidth;
  }

  public void setUsePortrait(boolean usePortrait) {
    this.usePortrait = usePortrait;
  }

  public int scaleY(int basicValue) {
    if ((basicValue == LayoutParams.MATCH_PARENT) || (basicValue == LayoutParams.WRAP_CONTENT)) {
      return basicValue;
    }

    if (disabled) {
      return basicValue;
    }

    if (currentScale == 0) {
      return basicValue;
    }

    // A band of 70 units plus the status bar, converted to unscaled units, comes off both heights
    // before the ratio is taken.
    int buttonHeight = 70;
    int statusHeight = (getStatusBarHeight() * 100) / currentScale;

    int targetBase = buttonHeight+statusHeight;

    int baseScale = this.baseScale;

    // This local copy falls back to currentScale when configure left baseScale at 0.
    if (baseScale == 0) baseScale = this.currentScale;


    if (usePortrait) {
      int layoutHeight = (buttonHeight * currentScale) / 100;
      int baseLayout = getLayoutTier(sourceHeight, sourceWidth);

      // E.g. scale 150 gives 105 over tier 70 for a 1280x800 source, so 100 becomes 150.
      return (basicValue * layoutHeight) / baseLayout;
    } else {
      // E.g. scale 150 and a 72px bar give statusHeight 48 and a band of 118; screen 1080 less 177
      // is 903 and source 800 less 118 is 682, so 100 becomes 132.
      int screenLayoutHeight = (DisplayScaler.screenHeight - getTopInset()) - ((currentScale * targetBase) / 100);
      int baseLayoutHeight = sourceHeight - ((targetBase * baseScale) / 100);

      return (basicValue * screenLayoutHeight) / baseLayoutHeight;
    }
  }

  public void disableMargins() {
    enabled = false;
  }

  public int getBottomInset() {
    if (!enabled) return 0;
    return offsetBottom;
  }

  /**
   * Float form of scaleY's portrait ratio or scaleX's width ratio, times 1.5; unlike scaleX,
   * usePortrait is tested before disabled and the bottom inset is not subtracted.
   */
  public float toScaledFloatPortrait(int value) {
    float scaledValue = 0;
    if (usePortrait) {
      int layoutHeight = (70 * currentScale) / 100;
      int baseLayout = getLayoutTier(sourceHeight, sourceWidth);

      scaledValue = (float)((float) value * (float)layoutHeight) / (float)baseLayout;
    } else if (disabled) {
      scaledValue = value;
    } else {
      scaledValue = (float)((float) value * (float) DisplayScaler.screenWidth) / (float)sourceWidth;
    }
    return scaledValue * 1.5f;
  }

  public int getTopInset() {
    if (!enabled) return 0;
    return offsetTop;
  }


  /**
   * Asked from the application resources on each call, with 36 pixels when the resource is absent;
   * this is separate from the value measure stores.
   */
  public int getStatusBarHeight() {
    int resourceId = IRControlApplication.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      return IRControlApplication.getInstance().getResources().getDimensionPixelSize(resourceId);
    }
    return 36;
  }

  public int getSourceHeight() {
    return sourceHeight;
  }

  public int getSourceWidth() {
    return sourceWidth;
  }
}
