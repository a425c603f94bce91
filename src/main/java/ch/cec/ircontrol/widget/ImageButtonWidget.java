/*
 * A configurable button widget for a remote-control page, read from an XML node and written back
 * as XML. attach builds one Android view: a ShiftImageButton when there is no static or dynamic
 * text and the type is not "toggle", otherwise a ToggleButton or ShiftButton. bindHomeWidget
 * renders the same settings into RemoteViews for a home-screen widget. Text and bitmaps can come
 * from DynamicProperty sources; background ThreadPool tasks fetch them and apply the result
 * through ThreadPool.executeOnUiThread, and onEvent can also push new values. Clicks, long clicks,
 * highlight, state and toggle changes are turned into named events or actions.
 */
package ch.cec.ircontrol.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ToggleButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.CommandAction;
import ch.cec.ircontrol.action.MacroAction;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.EventHandler.Attribute;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.homewidget.HomeWidget;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.dialogs.FreeVersionReminder;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ValueTask;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.widget.WidgetProperty.PropertyType;
import ch.cec.ircontrol.widget.controls.ShiftButton;
import ch.cec.ircontrol.widget.controls.ShiftImageButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

public class ImageButtonWidget extends AbstractWidget implements EventListener {

	private String text;
	private ShiftImageButton imageView;
	/**
	 * Raw value of the "bitmap" child, with "NONE" turned into null. It is either a file name
	 * resolved through IRControlApplication.resolveFilePath or a service reference that also gets
	 * a DynamicProperty in bitmapSourceHolder.
	 */
	private String bitmapSource;
	/**
	 * Source strings for dynamic text and bitmap. The parsed holders dynamicTextSource and
	 * bitmapSourceHolder are what fetching, event matching and toXml actually use.
	 */
	private String dynamicText;
	private String dynamicBitmap;
	private int textSize;
	/**
	 * Device directory entry named in the XML. Its bitmap takes precedence over bitmapSource when
	 * attach resolves the image file.
	 */
	private DirectoryEntry macroEntry;
	/**
	 * "top", "bottom", "right" and "background" are handled explicitly. applyDrawable treats any
	 * other value as left, while bindHomeWidget separates "left" from the unpositioned default.
	 */
	private String bitmapPosition;
	/**
	 * Image size and padding in unscaled layout units. Zero means the size is derived from the
	 * widget height.
	 */
	private int imageHeight;
	private int imageWidth;
	private int imagePadding;
	private Button button;
	/**
	 * The value "toggle" selects a ToggleButton and enables the onchecked, onunchecked and oncheck
	 * actions.
	 */
	private String type;
	private DynamicProperty dynamicTextSource;
	private DynamicProperty bitmapSourceHolder;
	/**
	 * A value starting with "service:" is resolved on a background thread in attach, and the
	 * button is disabled only if it resolves to "false".
	 */
	private String enabledSource;
	/**
	 * Text fetched by loadServiceText while no view exists. bindHomeWidget reads it on the next
	 * update.
	 */
	private String serviceText;
	/**
	 * Bitmap fetched by loadBitmap while no view exists, kept for bindHomeWidget.
	 */
	private Bitmap bitmap;


	public ImageButtonWidget() {
	}

	/**
	 * Reads the widget settings in a fixed order. A bitmap value that is or contains a service
	 * reference gets a DynamicProperty first. A later "dynamicbmp" child then replaces both
	 * dynamicBitmap and bitmapSourceHolder.
	 */
	public ImageButtonWidget(AbstractWidget parent, Node node) {
		super(parent, node);

		if (XmlUtils.findChild(node, "directory") != null) {
			Node directoryNode = XmlUtils.findChild(node, "directory");
			String deviceName = XmlUtils.getString(directoryNode, "device");
			Integer entry = null;
			if (XmlUtils.hasChild(directoryNode, "entry", Integer.class)) {
				entry = XmlUtils.getInteger(directoryNode, "entry");
			}
			Integer sortedEntry = null;
			if (XmlUtils.hasChild(directoryNode, "sortedentry", Integer.class)) {
				sortedEntry = XmlUtils.getInteger(directoryNode, "sortedentry");
			}
			Device2 device = ControlRegistry.getInstance().findDevice(deviceName);
			// "entry" takes precedence over "sortedentry". Either one builds a macro from the
			// entry id and adds it as this widget's MacroAction.
			if (entry != null) {
				this.macroEntry = device.getDirectoryEntry(entry);

				Macro macro = device.buildMacro(macroEntry.getId());
				MacroAction macroAction = new MacroAction(macro);
				macroAction.setMacroId(macro.getMacroId());
				this.addAction(macroAction);
			} else if (sortedEntry != null) {
				this.macroEntry = device.getDirectoryEntryByIndex(sortedEntry);

				Macro macro = device.buildMacro(macroEntry.getId());
				MacroAction macroAction = new MacroAction(macro);
				macroAction.setMacroId(macro.getMacroId());
				this.addAction(macroAction);
			}
		}
		if (XmlUtils.hasChild(node, "enabled", String.class)) {
			this.enabledSource = XmlUtils.getString(node, "enabled");
		}
		this.type = XmlUtils.getAttribute(node,"type");
		if (XmlUtils.hasChild(node, "bitmap", String.class)) {
			this.bitmapSource = XmlUtils.getString(node, "bitmap");
			if ("NONE".equals(this.bitmapSource)) {
				this.bitmapSource = null;
			}
		}
		// Example: a bitmap value "service:..." or "icon[service:...]" becomes dynamic.
		// dynamicBitmap is then set to the holder's toUri, so toXml also emits a dynamicbmp
		// element.
		if (this.bitmapSource != null && (this.bitmapSource.startsWith("service:") || this.bitmapSource.contains("[service:"))) {
			this.bitmapSourceHolder = new DynamicProperty(this.bitmapSource);
			this.dynamicBitmap = this.bitmapSourceHolder.toUri();
		}

		if (XmlUtils.hasChild(node, "dynamicbmp", String.class)) {
			this.dynamicBitmap = XmlUtils.getString(node, "dynamicbmp");
			this.bitmapSourceHolder = new DynamicProperty(this.dynamicBitmap);
		}
		if (XmlUtils.hasChild(node, "dynamictext", String.class)) {
			this.dynamicText = XmlUtils.getString(node, "dynamictext");
			this.dynamicTextSource = new DynamicProperty(this.dynamicText);
		}
		if (XmlUtils.hasChild(node, "bitmappos", String.class)) {
			this.bitmapPosition = XmlUtils.getString(node, "bitmappos");
		}
		// Zero is the default for each image value and means "derive from the widget height" in
		// applyDrawable and bindHomeWidget.
		this.imageHeight = XmlUtils.getIntOr(node, "imageheight", 0);
		this.imageWidth = XmlUtils.getIntOr(node, "imagewidth", 0);
		this.imagePadding = XmlUtils.getIntOr(node, "imagepadding", 0);
		if (XmlUtils.hasChild(node, "text", String.class)) {
			this.text = XmlUtils.getString(node, "text");
		}
		// Text size defaults to 12 when absent, matching toXml, which omits it only when it
		// equals 12.
		this.textSize = XmlUtils.getIntOr(node, "size", 12);

	}

	/**
	 * Re-fetches only the sources that have a host; sources without a host are left alone. onEvent
	 * calls it for the "refresh" and "Refresh-30" properties.
	 */
	private void refreshDynamicContent() {
		if (this.dynamicTextSource != null && !this.dynamicTextSource.hasNoHost()) {
			loadServiceText();
		}
		if (this.bitmapSourceHolder != null && !this.bitmapSourceHolder.hasNoHost()) {
			loadBitmap();
		}
	}

	/**
	 * Only queues the fetch; the result is applied later through ThreadPool.executeOnUiThread. With no
	 * imageView and no button yet, the bitmap is kept in the field for bindHomeWidget and an
	 * update is requested.
	 */
	private synchronized void loadBitmap() {
		if (this.bitmapSourceHolder == null || this.bitmapSourceHolder.hasNoHost()) {
			return;
		}
		ThreadPool.execute(new TaskBase() {

			@Override
			public void execute() {
				Object content = null;
				// While layout is suppressed no service is contacted, and a 256x256 flat gray
				// bitmap stands in for the image.
				if (ImageButtonWidget.this.layoutSuppressed) {
					content = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas((Bitmap) content);
					Paint paint = new Paint();
					paint.setColor(Color.parseColor("#c0c0c0"));
					canvas.drawRect(0, 0, 256, 256, paint);
				} else {
					content = ImageCache.resolveServiceValue(ImageButtonWidget.this.bitmapSourceHolder);
				}
				// Any result other than a Bitmap, including null, leaves the current image
				// unchanged.
				if (content instanceof Bitmap) {
					ThreadPool.executeOnUiThread(new ValueTask<Bitmap>((Bitmap) content) {
						@Override
						public void execute() {
							if (imageView != null) {
								imageView.setImageBitmap(getValue());
								imageView.refreshDrawableState();
							} else if (button != null) {
								BitmapDrawable bmp = new BitmapDrawable(IRControlApplication.getInstance().getResources(), getValue());
								applyDrawable(bmp);
								button.refreshDrawableState();
							} else {
								bitmap = getValue();
								requestUpdate();
							}
						}
					});
				}
			}
		}, "Load Image");
	}

	/**
	 * Scales every pixel's existing alpha by alpha/255 using DST_IN. An immutable source is first
	 * copied to a mutable ARGB_8888 bitmap; a mutable source is changed in place and returned. For
	 * example, alpha 100 keeps about 39% of each pixel's opacity, which is how disabled images are
	 * dimmed.
	 */
	private Bitmap applyAlpha(Bitmap source, int alpha) {
		if (!source.isMutable()) {
			source = source.copy(Bitmap.Config.ARGB_8888, true);
		}
	    Canvas can = new Canvas(source);
	    // (alpha & 0xff) << 24 builds a colour with only the alpha byte set; 100 gives 0x64000000.
	    // DST_IN keeps the destination pixels and applies only this alpha.
	    can.drawColor((alpha & 0xff) << 24, PorterDuff.Mode.DST_IN);
		return source;
	}

	/**
	 * Places the bitmap as a compound drawable on button, so button must be non-null. Horizontal
	 * values go through scaleY and vertical values through scaleX, the same pairing attach and
	 * applyAttribute use for layout params.
	 */
	private void applyDrawable(BitmapDrawable bmp) {

		int iHeight = this.imageHeight;
		int iWidth = this.imageWidth;
		button.setCompoundDrawablePadding(scaleY(this.imagePadding));

		if ("top".equals(this.bitmapPosition)) {
			// With no image size, a top or bottom image is a square one third of the widget
			// height. Example: height 90 gives 30x30, with bounds from scaleX(6) to scaleX(36)
			// vertically.
			if (iHeight == 0) {
				iHeight = getHeight() / 3;
				iWidth = getHeight() / 3;
			}
			bmp.setBounds(0, scaleX(6), scaleY(iWidth), scaleX(iHeight + 6));
			button.setCompoundDrawables(null, bmp, null, null);
		} else if ("bottom".equals(this.bitmapPosition)) {
			if (iHeight == 0) {
				iHeight = getHeight() / 3;
				iWidth = getHeight() / 3;
			}
			bmp.setBounds(0, 0, scaleY(iWidth), scaleX(iHeight));
			button.setCompoundDrawables(null, null, null, bmp);
		} else if ("right".equals(this.bitmapPosition)) {
			// Without an explicit size, the image is the widget height minus scaleValue(20).
			if (iHeight == 0) {
				iHeight = getHeight() - DisplayScaler.scaleValue(20);
				iWidth = getHeight() - DisplayScaler.scaleValue(20);
			}
			// The shift is half the leftover height minus 10, and its negative moves the image.
			// Example: height 90 and imageHeight 50 give shift 10, so the bounds run from
			// scaleY(-10) to scaleY(40).
			int shift = ((getHeight() - iHeight) / 2) - 10;
			bmp.setBounds(scaleY(-shift), 0, scaleY(iWidth - shift), scaleX(iHeight));
			button.setCompoundDrawables(null, null, bmp, null);
			button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
		} else if ("background".equals(this.bitmapPosition)) {
			// The background position ignores the image size and padding and replaces the whole
			// button background.
			button.setBackground(bmp);
		} else {
			if (iHeight == 0) {
				iHeight = getHeight() - DisplayScaler.scaleValue(20);
				iWidth = getHeight() - DisplayScaler.scaleValue(20);
			}
			// Left or unknown positions centre the image vertically by half the leftover height. A
			// shift larger than scaleValue(10) is cut to 70%. Example: height 90 and imageHeight
			// 50 give shift 20; if that exceeds scaleValue(10) it becomes 14, giving bounds
			// scaleY(14) to scaleY(64).
			int shift = (getHeight() - iHeight) / 2;
			shift = shift > DisplayScaler.scaleValue(10) ? (int)(shift * 0.7f) : shift;
			bmp.setBounds(scaleY(shift), 0, scaleY(iWidth + shift), scaleX(iHeight));
			button.setCompoundDrawables(bmp, null, null, null);
			button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
		}
	}

	/**
	 * Fetches the dynamic text on a background thread and applies it on the UI thread. String and
	 * Integer results are shown through toString; other results are dropped. With neither view
	 * attached, the value is cached in serviceText and an update is requested so bindHomeWidget
	 * can show it.
	 */
	private void loadServiceText() {
		ThreadPool.execute(new TaskBase() {

			@Override
			public void execute() {

				final Object content = ImageCache.resolveServiceValue(ImageButtonWidget.this.dynamicTextSource);
				if (content instanceof String || content instanceof Integer) {
					ThreadPool.executeOnUiThread(new TaskBase() {
						@Override
						public void execute() {
							if (button != null) {
								button.setText(content.toString());
							} else if (imageView != null) {
								// not valid
							} else {
								ImageButtonWidget.this.serviceText = content.toString();
								ImageButtonWidget.this.requestUpdate();
							}

						}
					});
				}
			}
		}, "Load Servicetext");
	}

	@Override
	public RemoteViews bindHomeWidget(HomeWidget homeWidget, Point size) {
		super.bindHomeWidget(homeWidget, size);
		Bitmap srcBitmap = null;
		if (this.bitmapSourceHolder != null && !this.bitmapSourceHolder.hasNoHost()) {
			if (this.bitmap == null) {
				loadBitmap();
			}
			srcBitmap = this.bitmap;
		} else {
			// A non-dynamic bitmap is decoded at full size from the resolved file. A missing file
			// leaves srcBitmap null.
			String rawBitmapFile = IRControlApplication.resolveFilePath(this.getBitmap());
			File bitmapFile = new File(rawBitmapFile);
			if (bitmapFile.exists()) {
				srcBitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
			}
		}
		if (!StringUtils.isEmpty(this.text) || this.dynamicTextSource != null || (getStyle() != null && !"".equals(getStyle()))) {
			RemoteViews mainView = new RemoteViews(homeWidget.getContext().getPackageName(),
					R.xml.imagebutton_layout);

			applyRemoteLayout(mainView, R.id.btnWidget, size);

			if (!StringUtils.isEmpty(this.text) || this.dynamicTextSource != null) {
				String textnew = this.getText();
				if (this.dynamicTextSource != null) {
					if (this.serviceText == null) {
						this.loadServiceText();
					}
					textnew = this.serviceText;
				}
				int fontColor = this.getColorValue();
				// A colour value of 0 counts as unset and falls back to black.
				if(fontColor == 0) {
	            	fontColor = Color.BLACK;
	            	mainView.setInt(R.id.btnText, "setTextColor", fontColor);
	            } else {
	            	mainView.setInt(R.id.btnText, "setTextColor", fontColor);
	            }
				// Home-widget text is drawn at 1.5 times the configured size in pixels; size 12
				// gives 18px. The Paint below uses the same size, so the measured bounds match the
				// drawn text.
				mainView.setTextViewTextSize(R.id.btnText, TypedValue.COMPLEX_UNIT_PX, this.textSize*1.5f);
	            // A throwaway Button is created only to get the platform's default button typeface
	            // for measuring the text.
	            Button paddingButton = new Button(IRControlApplication.getInstance().getApplicationContext());
	            Typeface btnFont = paddingButton.getTypeface();
	            Paint paint = new Paint();
	            paint.setTypeface(btnFont);
	            paint.setTextSize(this.getTextSize() * 1.5f);
	            Rect bounds = new Rect();
	            // Null text leaves the bounds empty, so the centering math below uses a text width
	            // of 0.
	            if(textnew != null) {
	            	paint.getTextBounds(textnew, 0, textnew.length(), bounds);
	            }

	            // Calculate the height
	            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
	            // Line height is bottom minus top plus leading, and it is used to centre the text
	            // vertically.
	            int height = (int) (fontMetrics.bottom - fontMetrics.top + fontMetrics.leading);

	            int imgWidth = this.getImageWidth();
	            int imgHeight = this.getImageHeight();
	            if ("top".equals(this.bitmapPosition)) {
	                // Default image size is two thirds of the height minus 10; height 90 gives 50.
	                // The image is padded 10 from the top and height minus iHeight minus 10 (30
	                // here) from the bottom. The text starts below the image, centred in the
	                // remaining space shifted by imagePadding.
	                int iHeight = imgHeight == 0 ? getHeight()*2/3 - 10 : imgHeight;
	                int iWidth = imgWidth == 0 ? getHeight()*2/3 - 10 : imgWidth;
	                // Scaling is skipped when there is no bitmap or a computed side is 0. The
	                // unscaled bitmap, which may be null, is used as is.
	                Bitmap scaledBitmap = (srcBitmap != null && iWidth != 0 && iHeight != 0) ? ImageCache.scaleBitmapTo(srcBitmap, iWidth, iHeight, false) : srcBitmap;
	    			mainView.setBitmap(R.id.btnWidget, "setImageBitmap", scaledBitmap);
	    			mainView.setViewPadding(R.id.btnWidget, 0, 10, 0, getHeight() - iHeight - 10);
	    			mainView.setTextViewText(R.id.btnText, textnew);
	    			mainView.setViewPadding(
	    					R.id.btnText,
	    					(getWidth() - bounds.width()) / 2,
	    					iHeight + (getHeight() - iHeight - height + this.getImagePadding()) / 2,
	    					0,
	    					0);
	            } else if ("bottom".equals(this.bitmapPosition)) {
	                int iHeight = imgHeight == 0 ? getHeight()*2/3 - 10 : imgHeight;
	                int iWidth = imgWidth == 0 ? getHeight()*2/3 - 10 : imgWidth;
	                Bitmap scaledBitmap = (srcBitmap != null && iWidth != 0 && iHeight != 0) ? ImageCache.scaleBitmapTo(srcBitmap, iWidth, iHeight, false) : srcBitmap;
	    			mainView.setBitmap(R.id.btnWidget, "setImageBitmap", scaledBitmap);
	    			// Mirror of the top case: the image sits 10 above the bottom edge, and the
	    			// text is centred in the space above it.
	    			mainView.setViewPadding(R.id.btnWidget, 0, getHeight() - iHeight - 10, 0, 10);
	    			mainView.setTextViewText(R.id.btnText, textnew);
	    			mainView.setViewPadding(
	    					R.id.btnText,
	    					(getWidth() - bounds.width()) / 2,
	    					(getHeight() - iHeight - height - this.getImagePadding()) / 2,
	    					0,
	    					0);
	            } else if ("right".equals(this.bitmapPosition)) {
	                // Side images default to the height minus 10, centred vertically by padding =
	                // (height - iHeight)/2. Example: width 200 and height 60 give a 50x50 image,
	                // padding 5, and a left padding of 200 - 50 - 10 = 140 that pushes it to the
	                // right edge.
	                int iHeight = imgHeight;
	                if (iHeight == 0) {
		                iHeight = getHeight() - 10;
	                }
	                int iWidth = imgWidth == 0 ? getHeight() - 10 : imgWidth;
	            	Bitmap scaledBitmap = (srcBitmap != null && iWidth != 0 && iHeight != 0) ? ImageCache.scaleBitmapTo(srcBitmap, iWidth, iHeight, false) : srcBitmap;

	                int padding = (getHeight() - iHeight) / 2;
		    		mainView.setBitmap(R.id.btnWidget, "setImageBitmap", scaledBitmap);
		    		mainView.setViewPadding(R.id.btnWidget, getWidth() - iWidth - padding * 2, padding, padding, padding);
		    		mainView.setTextViewText(R.id.btnText, textnew);
		    		// The left padding makes the text end imagePadding + 10 before the image,
		    		// which right-aligns it against the image.
		    		mainView.setViewPadding(
		    				R.id.btnText,
	    					getWidth() - iWidth - this.imagePadding - bounds.width() - 10,
	    					(getHeight() - height) / 2,
		    				0,
		    				0);
	            } else if ("left".equals(this.bitmapPosition)) {
	                // Mirror of the right case: the image is at the left, and the text starts
	                // iWidth + imagePadding + 10 from the left edge.
	                int iHeight = imgHeight;
	                if (iHeight == 0) {
		                iHeight = getHeight() - 10;
	                }
	                int iWidth = imgWidth == 0 ? getHeight() - 10 : imgWidth;
	            	Bitmap scaledBitmap = (srcBitmap != null && iWidth != 0 && iHeight != 0) ? ImageCache.scaleBitmapTo(srcBitmap, iWidth, iHeight, false) : srcBitmap;

	                int padding = (getHeight() - iHeight) / 2;
		    		mainView.setBitmap(R.id.btnWidget, "setImageBitmap", scaledBitmap);
		    		mainView.setViewPadding(R.id.btnWidget, padding, padding, getWidth() - iWidth - padding * 2, padding);
		    		mainView.setTextViewText(R.id.btnText, textnew);
		    		mainView.setViewPadding(
		    				R.id.btnText,
	    					iWidth + this.imagePadding + 10,
	    					(getHeight() - height) / 2,
		    				0,
		    				0);
		        } else {
            		// Any other position shows the bitmap unscaled with adjusted bounds and
            		// centres the text over the whole widget. Padding is cleared only when
            		// noPadding is exactly TRUE.
            		mainView.setBitmap(R.id.btnWidget, "setImageBitmap", srcBitmap);
            		mainView.setBoolean(R.id.btnWidget, "setAdjustViewBounds", true);
            		mainView.setTextViewText(R.id.btnText, textnew);
            		mainView.setViewPadding(
            				R.id.btnText,
            				(getWidth() - bounds.width()) / 2,
            				(getHeight() - height) / 2,
            				0,
            				0);
		        	if(Boolean.TRUE.equals(this.getNoPadding())) {
		        		mainView.setViewPadding(R.id.btnWidget, 0, 0, 0, 0);
		        	}
		        }

			} else if (srcBitmap != null) {
        		if (this.getImageHeight() > 0 && this.getImageWidth() > 0) {
        			Bitmap scaledBackground = ImageCache.scaleBitmapTo(srcBitmap, this.getImageWidth(), this.getImageHeight(), false);
        			if (!isEnabled()) {
        				scaledBackground = applyAlpha(scaledBackground, 100);
        			}
        			mainView.setImageViewBitmap(R.id.btnWidget, scaledBackground);
        			mainView.setBitmap(R.id.btnWidget, "setImageBitmap", scaledBackground);
        		} else {
        			if (this.getImageWidth() != 0 && this.getImageHeight() != 0) {
        				srcBitmap = ImageCache.scaleBitmapTo(srcBitmap, this.getImageWidth(), this.getImageHeight(), false);
	        		}
        			if (!isEnabled()) {
        				srcBitmap = applyAlpha(srcBitmap, 100);
        			}
            		mainView.setBitmap(R.id.btnWidget, "setImageBitmap", srcBitmap);
            		mainView.setBoolean(R.id.btnWidget, "setAdjustViewBounds", true);
	        	}

        		this.getBgColor();
	        	if(Boolean.TRUE.equals(this.getNoPadding())) {
	        		mainView.setViewPadding(R.id.btnWidget, 0, 0, 0, 0);
	        	}
            }
			// The disabled state and background colour are set last, so the background colour
			// overrides whatever the layout defines.
			if(!isEnabled()){
	        	mainView.setBoolean(R.id.btnWidget, "setEnabled", false);
	        }
			if(this.getBgColor() != null) {
            	mainView.setInt(R.id.btnWidget, "setBackgroundColor", parseColor(this.getBgColor()));
            }

			return mainView;
        } else {
			RemoteViews mainView = new RemoteViews(homeWidget.getContext().getPackageName(),
					R.xml.imagebutton_layout);
			applyRemoteLayout(mainView, R.id.btnWidget, size);
			if (!StringUtils.isEmpty(this.getBitmap())) {
	            if(this.getBgColor() != null && this.getBgColor().length() > 0) {
	            	mainView.setInt(R.id.btnWidget, "setBackgroundColor", parseColor(this.getBgColor()));
	            }
	            if (srcBitmap != null) {
	        		srcBitmap = ImageCache.scaleBitmapTo(srcBitmap, this.getWidth(), this.getHeight(), false);
	            }
                if (srcBitmap != null && !isEnabled()) {
                	srcBitmap = applyAlpha(srcBitmap, 100);
                }
	            mainView.setBitmap(R.id.btnWidget, "setImageBitmap", srcBitmap);
                mainView.setBoolean(R.id.btnWidget, "setAdjustViewBounds", true);
	            if(Boolean.TRUE.equals(this.getNoPadding())) {
	        		mainView.setViewPadding(R.id.btnWidget, 0, 0, 0, 0);
	        	} else {
					Log.logError("Bitmap file does not exists " + this.getBitmap(), LogCategory.CONFIGURATION);
				}
			}
            if(!isEnabled()){
	        	mainView.setBoolean(R.id.btnWidget, "setEnabled", false);
	        }
			return mainView;
        }
	}

	@Override
	public String resolveText(String space) {
		String text = space + "<ImageButton";
		if (this.type != null && this.type.length() > 0) {
			text += " type=\"" + this.type  + "\"";
		}
		if (this.getStyle() != null && this.getStyle().length() > 0) {
			text += " style=\"" + this.getStyle() + "\"";
		}
		if (this.getElementId() != null && this.getElementId().length() > 0) {
			text += " id=\"" + this.getElementId() + "\"";
		}
		text += ">\n\r";
		text += toXml(space + "\t");
		text += serializeActions(space + "\t");
		text += serializeEvents(space + "\t");
		text += space + "</ImageButton>\n\r";
		return text;
	}

	@Override
	public void dispose() {
		super.dispose();
		if (this.button != null) {
			this.button.setOnClickListener(null);
			this.button.setOnLongClickListener(null);
			if (this.button != null) {

				this.button.setOnClickListener(null);
				this.button.setOnLongClickListener(null);
				if ("toggle".equals(this.type)) {
					((ToggleButton) this.button).setOnCheckedChangeListener(null);
				} else if (this.button instanceof ShiftButton) {
					((ShiftButton) this.button).clearListeners();
				}
			}
			// The parent is cast to RelativeLayout because attach always adds the view to a
			// RelativeLayout.
			RelativeLayout parent = (RelativeLayout) this.button.getParent();
			if (parent != null) {
				parent.removeView(this.button);
			}

		} else if (this.imageView != null) {
			this.imageView.setOnClickListener(null);
			this.imageView.setOnLongClickListener(null);
			this.imageView.clearListeners();
			RelativeLayout parent = (RelativeLayout) this.imageView.getParent();
			if (parent != null) {
				parent.removeView(this.imageView);
			}
		}
		this.imageView = null;
		this.button = null;
	}

	public void setImageHeight(int i) {
		this.imageHeight = i;
	}

	/**
	 * Runs a copy of the action so the configured action keeps its original value. On a toggle,
	 * the command "button.togglestate" is replaced with "true" or "false" from the checked state,
	 * so a checked toggle sends "true". Other "button." commands keep their full original value.
	 */
	protected void handleAction(Action action) {
		if (action == null) {
			return;
		}
		Action aClone = action.copy();
		if (action instanceof CommandAction) {
			CommandAction commandAction = (CommandAction) aClone;
			String cmd = commandAction.getValue();
			if (cmd != null && cmd.startsWith("button.")) {
				cmd = cmd.substring("button.".length());
				if ("toggle".equals(this.type) && "togglestate".equals(cmd)) {
					commandAction.setValue(((ToggleButton)button).isChecked() ? "true" : "false");
				}
			}
		}
		runAction(aClone);
	}

	@Override
	public void onEvent(final Event e) {
		super.onEvent(e);
		 if (this.dynamicTextSource != null || this.bitmapSourceHolder != null) {
			 if (this.dynamicTextSource != null
					&& this.dynamicTextSource.getHost().equals(e.getSender())
					&& this.dynamicTextSource.getPath().equals(e.getProperty())) {
				if (e.getValue() instanceof String) {
					ThreadPool.executeOnUiThread(new TaskBase() {
						@Override
						public void execute() {
							if (ImageButtonWidget.this.button != null) {
								ImageButtonWidget.this.button.setText((String)e.getValue());
							}
						}
					});
				}
			}
			if (this.bitmapSourceHolder != null
					&& this.bitmapSourceHolder.getHost().equals(e.getSender())
					&& this.bitmapSourceHolder.getPath().equals(e.getProperty())) {
				if (e.getValue() instanceof Bitmap) {
					ThreadPool.executeOnUiThread(new TaskBase() {
						@Override
						public void execute() {
							if (imageView != null) {
								imageView.setImageBitmap((Bitmap)e.getValue());
								imageView.refreshDrawableState();
							} else if (button != null) {
								BitmapDrawable bmp = new BitmapDrawable(IRControlApplication.getInstance().getResources(), (Bitmap)e.getValue());
								applyDrawable(bmp);
								button.refreshDrawableState();
							}
						}
					});
				}
			}
			if ("refresh".equals(e.getProperty())) {
				refreshDynamicContent();
			} else if ("Refresh-30".equals(e.getProperty())) {
				refreshDynamicContent();
			}
		 }
	}

	/**
	 * Attribute changes run through ThreadPool.executeOnUiThread, the same path used for other view
	 * updates. Position and size values are stored unscaled and applied to layout params scaled.
	 */
	@Override
	protected void applyAttribute(final Attribute attribute) {

		ThreadPool.executeOnUiThread(new ValueTask<Attribute>(attribute) {

			@Override
			public void execute() {
				Attribute attribute = getValue();
				final String attr = attribute.getId();
				final String value = attribute.getValue();
				// Only visibility, bitmap, background colour, colour and enabled changes request
				// an update. Text, rotation and geometry changes are applied to the view directly.
				boolean needsUpdate = false;
				if ("visible".equals(attribute.getId())) {
					if (!isVisible() && "true".equals(attribute.getValue())) {
						setVisible(true);
						needsUpdate = true;
					} else if (isVisible() && !"true".equals(attribute.getValue())) {
						setVisible(false);
						needsUpdate = true;
					}
				} else if ("text".equals(attribute.getId())) {
					ImageButtonWidget.this.setText(attribute.getValue());
				} else if ("bitmap".equals(attribute.getId())) {
					// Setting the same bitmap again is ignored, which avoids reloading the image.
					if (!attribute.getValue().equals(ImageButtonWidget.this.bitmapSource)) {
						ImageButtonWidget.this.setBitmap(attribute.getValue());
						needsUpdate = true;
					}
				} else if ("bgcolor".equals(attribute.getId())) {
					if (!attribute.getId().equals(ImageButtonWidget.this.getBgColor())) {
						ImageButtonWidget.this.setBgColor(attribute.getValue());
						if (ImageButtonWidget.this.imageView != null) {
							applyStyle(ImageButtonWidget.this.imageView, getStyle(), attribute.getValue());
						}
						if (button != null) {
							// With no background colour and no style, the button returns to the
							// light gray default with zero padding, matching attach.
							if (StringUtils.isEmpty(getBgColor()) && StringUtils.isEmpty(getStyle()) && button != null) {
								button.setBackgroundColor(Color.LTGRAY);
								button.setPadding(0,0,0,0);
							} else {
								applyStyle(ImageButtonWidget.this.button, getStyle(), attribute.getValue());
							}
						}
						needsUpdate = true;
					}
				} else if ("color".equals(attribute.getId())) {
					// The colour is stored and applied only when the value is a valid colour
					// string. Image views only store it.
					if (!attribute.getValue().equals(ImageButtonWidget.this.getColor()) && StringUtils.isColor(attribute.getValue())) {
						ImageButtonWidget.this.setColor(attribute.getValue());
						if (ImageButtonWidget.this.imageView == null) {
							if (button != null) {
								button.setTextColor(Color.parseColor(attribute.getValue()));
							}
						} else {
							// imageview has no colors
						}
						needsUpdate = true;
					}
				} else if ("enabled".equals(attribute.getId())) {
					String newValue = attribute.getValue();
					// A service reference is resolved here, before the comparison, so only its
					// result counts. Only an actual change of state calls setEnabled.
					if (newValue != null && newValue.startsWith("service:")) {
						newValue = ImageCache.replaceServiceCalls(newValue);
					}
					if (!isEnabled() && "true".equals(newValue)) {
						setEnabled(true);
						needsUpdate = true;
					} else if (isEnabled() && !"true".equals(newValue)) {
						setEnabled(false);
						needsUpdate = true;
					}
				} else if ("rotate".equals(attribute.getId())) {
					// A rotation that is not an integer is ignored.
					if (StringUtils.isInteger(attribute.getValue())) {
						if (button != null) {
							button.setRotation(Integer.parseInt(attribute.getValue()));
						} else if (imageView != null) {
							imageView.setRotation(Integer.parseInt(attribute.getValue()));
						}
					}
				} else if ("x".equals(attr) && getPosX() != Integer.parseInt(value)) {
					if (button == null) {
						if (imageView != null) {
							RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) imageView.getLayoutParams();
							params.leftMargin = scaleY(Integer.parseInt(value));
							ImageButtonWidget.this.setPosX(Integer.parseInt(value));
							imageView.requestLayout();
						}
					} else {
						RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) button.getLayoutParams();
						params.leftMargin = scaleY(Integer.parseInt(value));
						ImageButtonWidget.this.setPosX(Integer.parseInt(value));
						button.requestLayout();

					}
				} else if ("y".equals(attr) && getPosY() != Integer.parseInt(value)) {
					if (button == null) {
						if (imageView != null) {
							RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) imageView.getLayoutParams();
							params.topMargin = scaleX(Integer.parseInt(value));
							ImageButtonWidget.this.setPosY(Integer.parseInt(value));
							imageView.requestLayout();
						}
					} else {
						RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) button.getLayoutParams();
						params.topMargin = scaleX(Integer.parseInt(value));
						ImageButtonWidget.this.setPosY(Integer.parseInt(value));
						button.requestLayout();
					}
				} else if ("width".equals(attr) && getWidth() != Integer.parseInt(value)) {
					if (button == null) {
						if (imageView != null) {
							RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) imageView.getLayoutParams();
							params.width = scaleY(Integer.parseInt(value));
							ImageButtonWidget.this.setWidth(Integer.parseInt(value));
							imageView.requestLayout();
						}
					} else {
						RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) button.getLayoutParams();
						params.width = scaleY(Integer.parseInt(value));
						ImageButtonWidget.this.setWidth(Integer.parseInt(value));
						button.requestLayout();
					}
				} else if ("height".equals(attr) && getHeight() != Integer.parseInt(value)) {
					if (button == null) {
						if (imageView != null) {
							RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) imageView.getLayoutParams();
							params.height = scaleX(Integer.parseInt(value));
							ImageButtonWidget.this.setHeight(Integer.parseInt(value));
							imageView.requestLayout();
						}
					} else {
						RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) button.getLayoutParams();
						params.height = scaleX(Integer.parseInt(value));
						ImageButtonWidget.this.setHeight(Integer.parseInt(value));
						button.requestLayout();
					}
				}
				if (needsUpdate) {
					requestUpdate();
				}
			}
		});
	}

	@Override
	public void copyFrom(AbstractWidget widget) {
		super.copyFrom(widget);
		if (widget instanceof ImageButtonWidget) {
			ImageButtonWidget other = (ImageButtonWidget) widget;
			this.bitmapSource = other.bitmapSource;
			this.text = other.text;
			this.textSize = other.textSize;
			this.bitmapPosition = other.bitmapPosition;
			this.type = other.type;
			this.imageHeight = other.imageHeight;
			this.imageWidth = other.imageWidth;
			this.imagePadding = other.imagePadding;
			this.enabledSource = other.enabledSource;
			if (other.bitmapSourceHolder != null) {
				this.bitmapSourceHolder = new DynamicProperty(other.bitmapSourceHolder.toUri());
			} else {
				this.bitmapSourceHolder = null;
			}
			this.dynamicBitmap = other.dynamicBitmap;
			if (other.dynamicTextSource != null) {
				this.dynamicTextSource = new DynamicProperty(other.dynamicTextSource.toUri());
			} else {
				this.dynamicTextSource = null;
			}
			this.dynamicText = other.dynamicText;
		}
	}

	@Override
	public void attach(DisplayScaler container, ProgressTask pageContext, RelativeLayout layout) {
		attach(container, pageContext, layout, false);
	}

	@Override
	public void attach(DisplayScaler container, ProgressTask pageContext, RelativeLayout layout, boolean preview) {
		super.attach(container, pageContext, layout);
		if (!isEnabled()) {
			setEnabled(false);
		} else if (this.enabledSource != null && this.enabledSource.startsWith("service:")) {
			ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() {
					if ("false".equals(ImageCache.replaceServiceCalls(ImageButtonWidget.this.enabledSource))) {
						ImageButtonWidget.this.setEnabled(false);
					}
				}
			}, "ButtonWidget Service Executor");
		}
		String bitmapName = this.getBitmap();
		// The path prefers the directory entry's bitmap. It is used below and for the compound
		// drawables of the button branch.
		String rawBitmapFile = IRControlApplication.resolveFilePath(this.macroEntry != null ? this.macroEntry.getBitmap() : bitmapName);
		Bitmap srcBitmap;
		// A dynamic bitmap starts with an empty view and arrives later through loadBitmap.
		if (this.bitmapSourceHolder != null && !this.bitmapSourceHolder.hasNoHost()) {
			loadBitmap();
			srcBitmap = null;
		} else if (!StringUtils.isEmpty(this.getBitmap())) {
			File bitmapFile = new File(rawBitmapFile);
			if (bitmapFile.exists()) {
				Uri.parse(rawBitmapFile);
				// A file image is decoded already sized to the scaled widget dimensions.
				srcBitmap = ImageCache.resizeBitmapFile(bitmapFile.getAbsolutePath(), scaleY(getWidth()), scaleX(getHeight()), true);
			} else {
				Log.logError("Bitmap file does not exists " + rawBitmapFile, LogCategory.CONFIGURATION);
				srcBitmap = null;
			}
		} else {
			srcBitmap = null;
		}
		int width = getWidth();
		int height = getHeight();
		// A stored MATCH_PARENT size is laid out as WRAP_CONTENT.
		int layoutWidth = width == RelativeLayout.LayoutParams.MATCH_PARENT ? RelativeLayout.LayoutParams.WRAP_CONTENT : width;
		int layoutHeight = height == RelativeLayout.LayoutParams.MATCH_PARENT ? RelativeLayout.LayoutParams.WRAP_CONTENT : height;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(scaleY(layoutWidth), scaleX(layoutHeight));
		// With layout suppressed, the configured position is ignored and the view sits at the
		// layout origin.
		if (layoutSuppressed) {
			params.setMargins(0, 0, 0, 0);
		} else {
			params.setMargins(scaleY(getPosX()), scaleX(getPosY()), 0, 0);
		}
		// Horizontal "center" and "right" add parent rules. "left" or any other value leaves only
		// the margins to position the view; vertical alignment works the same way with "center"
		// and "bottom".
		if ("center".equals(getHAlign())) {
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		} else if (!"left".equals(getHAlign()) && "right".equals(getHAlign())) {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		if (!"top".equals(getVAlign())) {
			if ("center".equals(getVAlign())) {
				params.addRule(RelativeLayout.CENTER_VERTICAL);
			} else if ("bottom".equals(getVAlign())) {
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
		}
		Context context = layout.getContext();
		if (preview) {
			context = layout.getContext();
		}
		// The image view is used only when there is no static text, no dynamic text and the type
		// is not toggle.
		if (StringUtils.isEmpty(this.text) && StringUtils.isEmpty(this.dynamicText) && !"toggle".equals(this.type)) {
			this.imageView = new ShiftImageButton(this, context);
			this.imageView.setLayoutParams(params);
			this.imageView.setImageBitmap(srcBitmap);
			this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			applyStyle(this.imageView, getStyle(), getBgColor());
			// With no background colour and no style, the view gets a light gray background. An
			// empty, transparent, unstyled image button while layout is suppressed gets a gray
			// background so it can still be seen.
			if (StringUtils.isEmpty(getBgColor()) && StringUtils.isEmpty(getStyle())) {
				this.imageView.setBackgroundColor(Color.LTGRAY);
			} else if (StringUtils.isEmpty(this.bitmapSource) && this.bitmapSourceHolder == null && StringUtils.isEmpty(getStyle())
					&& "#00000000".equals(getBgColor()) && layoutSuppressed) {
				this.imageView.setBackgroundColor(Color.parseColor("#c0c0c0"));
			}
			// An explicit image size is centred by padding. Example: a 100x80 widget with a 40x40
			// image gets 30 horizontal and 20 vertical padding, each scaled.
			if (this.imageHeight > 0 && this.imageWidth > 0) {
				int horizontalPadding = (getWidth() - getImageWidth()) / 2;
				int verticalPadding = (getHeight() - getImageHeight()) / 2;
				this.imageView.setPadding(scaleY(horizontalPadding), scaleX(verticalPadding), scaleY(horizontalPadding), scaleX(verticalPadding));
			} else if (!Boolean.FALSE.equals(getNoPadding())) {
				if (this.imagePadding != 0) {
					this.imageView.setPadding(this.imagePadding, this.imagePadding, this.imagePadding, this.imagePadding);
				} else if (StringUtils.isEmpty(getStyle())) {
					this.imageView.setPadding(0, 0, 0, 0);
				}
			} else {
				Rect padding = getPadding();
				if (padding != null) {
					this.imageView.setPadding(padding.left, padding.top, padding.right, padding.bottom);
				}
			}
			if (!isVisible()) {
				setVisible(false);
			}
			layout.addView(this.imageView);
			// Listeners are wired only when layout is not suppressed. A click fires the unnamed
			// event only when the reminder dialog is not shown and actions exist. A long click
			// always reports the event as consumed, even with no long-click actions.
			if (!layoutSuppressed) {
				this.imageView.setOnClickListener(new DebouncedClickListener() {
					@Override
					public void onSingleClick(View view) {
						if (!FreeVersionReminder.checkAndShowReminder() && ImageButtonWidget.this.getActionsNamed("") != null) {
							ImageButtonWidget.this.fireEvent("");
						}
					}
				});
				this.imageView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						if (ImageButtonWidget.this.getActionsNamed("longclick") != null) {
							ImageButtonWidget.this.fireEvent("longclick");
						}
						return true;
					}
				});
			}
			bindPressEffect(this.imageView);
		} else {
			// Toggle types get a plain ToggleButton; everything else gets a ShiftButton bound to
			// this widget.
			this.button = "toggle".equals(this.type) ? new ToggleButton(context) : new ShiftButton(this, context);
			this.button.setLayoutParams(params);
			// Dynamic text is fetched asynchronously. Otherwise the static text goes through
			// setText, which turns literal "\n" sequences into line breaks.
			if (!layoutSuppressed && this.dynamicText != null) {
				loadServiceText();
			} else {
				setText(this.text);
			}
			int fontColor = getColorValue();
			if (fontColor == 0) {
				this.button.setTextColor(Color.BLACK);
			} else {
				this.button.setTextColor(fontColor);
			}
			applyStyle(this.button, getStyle(), getBgColor());
			if (StringUtils.isEmpty(getBgColor()) && StringUtils.isEmpty(getStyle())) {
				this.button.setBackgroundColor(Color.LTGRAY);
			}
			if (!Boolean.FALSE.equals(getNoPadding())) {
				this.button.setPadding(0, 0, 0, 0);
			} else {
				Rect padding = getPadding();
				if (padding != null) {
					this.button.setPadding(padding.left, padding.top, padding.right, padding.bottom);
				}
			}
			// Without static or dynamic text, the file bitmap is shown only on a toggle.
			if (StringUtils.isEmpty(this.text) && this.dynamicTextSource == null) {
				BitmapDrawable drawable = (BitmapDrawable) BitmapDrawable.createFromPath(rawBitmapFile);
				if ("toggle".equals(this.type) && drawable != null) {
					applyDrawable(drawable);
				}
			} else {
				if (!StringUtils.isEmpty(this.getBitmap())) {
					BitmapDrawable drawable = (BitmapDrawable) BitmapDrawable.createFromPath(rawBitmapFile);
					if (drawable != null) {
						// The background position replaces the button background with the bitmap.
						// The other positions go through applyDrawable.
						if ("background".equals(this.bitmapPosition)) {
							this.button.setBackground(drawable);
							if (isShift() && this.button instanceof ShiftButton) {
								((ShiftButton) this.button).setShifted(false);
								((ShiftButton) this.button).setMoveShift(true);
							}
						} else {
							applyDrawable(drawable);
							this.button.setTop(10);
						}
					}
				}
				// Removing the transformation method stops any theme transformation such as all
				// caps, so the text appears as configured.
				this.button.setTransformationMethod(null);
				this.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(this.textSize));
				if (!isVisible()) {
					setVisible(false);
				}
			}
			layout.addView(this.button);
			if (!layoutSuppressed) {
				this.button.setOnClickListener(new DebouncedClickListener() {
					@Override
					public void onSingleClick(View view) {
						if (!FreeVersionReminder.checkAndShowReminder() && ImageButtonWidget.this.getActionsNamed("") != null) {
							ImageButtonWidget.this.fireEvent("");
						}
					}
				});
				this.button.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						if (ImageButtonWidget.this.getActionsNamed("longclick") != null) {
							ImageButtonWidget.this.fireEvent("longclick");
						}
						return true;
					}
				});
			}
			// A check change first runs onchecked or onunchecked, then oncheck. Each runs only
			// when exactly one action has that name, and it goes through handleAction so
			// "button.togglestate" receives the new state.
			if ("toggle".equals(this.type)) {
				((ToggleButton) this.button).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							Action[] actions = ImageButtonWidget.this.getActionsNamed("onchecked");
							if (actions != null && actions.length == 1) {
								ImageButtonWidget.this.handleAction(actions[0]);
							}
						} else {
							Action[] actions = ImageButtonWidget.this.getActionsNamed("onunchecked");
							if (actions != null && actions.length == 1) {
								ImageButtonWidget.this.handleAction(actions[0]);
							}
						}
						Action[] actions = ImageButtonWidget.this.getActionsNamed("oncheck");
						if (actions != null && actions.length == 1) {
							ImageButtonWidget.this.handleAction(actions[0]);
						}
					}
				});
				((ToggleButton) this.button).setTextOff(null);
				((ToggleButton) this.button).setTextOn(null);
				this.button.setText("");
			}
		}
		// Disabled state is applied again now that the view exists, so it reaches the real view.
		if (!isEnabled()) {
			setEnabled(false);
		}
		if (!layoutSuppressed) {
			fireStart();
		}
	}

	@Override
	public void setHighlighted(boolean highlighted) {
		super.setHighlighted(highlighted);
		fireEvent(highlighted ? "ondown" : "onup");
	}

	public void setImageWidth(int i) {
		this.imageWidth = i;
	}

	public void setImagePadding(int i) {
		this.imagePadding = i;
	}

	@Override
	public String toXml(String space) {
		String xml = super.toXml(space);
		if (!StringUtils.isEmpty(this.bitmapSource)) {
			xml += space + "<bitmap>" + StringUtils.escape(this.bitmapSource) + "</bitmap>\n\r";
		}
		if (this.textSize != 12) {
			xml += space + "<size>" + this.textSize + "</size>\n\r";
		}
		if (!StringUtils.isEmpty(this.dynamicText)) {
			xml += space + "<dynamictext>" + this.dynamicTextSource.toUri() + "</dynamictext>\n\r";
		}
		if (this.text != null && this.text.length() > 0) {
			xml += space + "<text>" + StringUtils.escape(this.text) + "</text>\n\r";
		}
		if (!StringUtils.isEmpty(this.dynamicBitmap)) {
			xml += space + "<dynamicbmp>" + this.bitmapSourceHolder.toUri() + "</dynamicbmp>\n\r";
		}
		if (!StringUtils.isEmpty(this.enabledSource)) {
			xml += space + "<enabled>" + this.enabledSource + "</enabled>\n\r";
		}
		if (this.imageHeight > 0) {
			xml += space + "<imageheight>" + this.imageHeight + "</imageheight>\n\r";
		}
		if (this.imageWidth > 0) {
			xml += space + "<imagewidth>" + this.imageWidth + "</imagewidth>\n\r";
		}
		if (this.imagePadding > 0) {
			xml += space + "<imagepadding>" + this.imagePadding + "</imagepadding>\n\r";
		}
		if (this.bitmapPosition != null && this.bitmapPosition.length() > 0) {
			xml += space + "<bitmappos>" + this.bitmapPosition + "</bitmappos>\n\r";
		}
		return xml;
	}

	@Override
	public void setVisible(boolean visible) {
		// The stored visibility changes even while layout is suppressed; only the view update is
		// skipped then.
		super.setVisible(visible);
		if (layoutSuppressed) {
			return;
		}
		// View visibility is changed through executeOnUiThread; hidden views use INVISIBLE and keep their
		// layout space.
		ThreadPool.executeOnUiThread(new TaskBase() {

			@Override
			public void execute() {
				if (isVisible()) {
					if (button != null) {
						button.setVisibility(View.VISIBLE);
					} else if (imageView != null) {
						imageView.setVisibility(View.VISIBLE);
						// The parent is asked to lay out again only when an image view becomes
						// visible.
						imageView.getParent().requestLayout();
					}
				} else {
					if (button != null) {
						button.setVisibility(View.INVISIBLE);
					} else if (imageView != null) {
						imageView.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}



	@Override
	public void setState(String state) {
		String oldState = getState();
		super.setState(state);
		if (state != null && !state.equals(oldState)) {
			fireEvent("onstatechange");
		}
	}

	@Override
	public Object clone() {
		return copyWidget();
	}

	@Override
	public String getName() {
		return "Image Button";
	}

	/**
	 * Stores the unscaled size for XML and the home widget, and applies the scaled size to an
	 * attached button right away.
	 */
	public void setTextSize(int i) {
    	this.textSize = i;
    	if (this.button != null) {
    		this.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(i));
    	}
	}

	public void setBitmapPosition(String key) {
		this.bitmapPosition = key;
	}

	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		ThreadPool.executeOnUiThread(new TaskBase() {

			@Override
			public void execute() {
				if (button != null) {
					button.setEnabled(enabled);
					if (enabled) {
						String color = ImageButtonWidget.this.getColorString();
						int defaultColor = StringUtils.isEmpty(color) ? Color.BLACK : parseColor(color);
						button.setTextColor(defaultColor);
						Drawable[] drawables = button.getCompoundDrawables();
						for (Drawable drawable : drawables) {
							// Si el drawable existe
							if (drawable != null) {
								drawable.setAlpha(255);
							}
						}
					} else {
						int disabledColor = parseColor(ImageButtonWidget.this.getBgColor());
						int green = Color.green(disabledColor);
						int blue = Color.blue(disabledColor);
						int red = Color.red(disabledColor);
						// If any channel is above 100, every channel is halved; #C08040 becomes
						// (96,64,32). Pure black becomes gray (160,160,160). Other dark colours
						// are multiplied by 2.2 and capped at 255; #203040 becomes (70,105,140).
						if (green > 100 || red > 100 || blue > 100) {
							green = (int)(green*0.5f);
							blue = (int)(blue*0.5f);
							red = (int)(red*0.5f);
						} else {
							if (green == 0 && red == 0 && blue == 0) {
								green = 160;
								blue = 160;
								red = 160;
							} else {
								green = Math.min((int)(green * 2.2f), 255);
								blue = Math.min((int)(blue * 2.2f), 255);
								red = Math.min((int)(red * 2.2f), 255);
							}
						}
		            	button.setTextColor(Color.argb(255, red, green, blue));
		            	Drawable[] drawables = button.getCompoundDrawables();
						for (Drawable drawable : drawables) {
							// Si el drawable existe
							if (drawable != null) {
								drawable.setAlpha(100);
							}
						}
					}
				} else if (imageView != null) {
					// Image views show the disabled state only through image alpha, 255 when
					// enabled and 100 when disabled.
					imageView.setEnabled(enabled);
					if (enabled) {
						imageView.setImageAlpha(255);
					} else {
						imageView.setImageAlpha(100);
					}
				}
			}
		});
	}

	@Override
	public String getTag() {
		if (!StringUtils.isEmpty(this.text)) {
			return this.text;
		}
		if (!StringUtils.isEmpty(this.bitmapSource)) {
			return this.bitmapSource;
		}
		if (!StringUtils.isEmpty(this.dynamicText)) {
			return this.dynamicText;
		}
		if (!StringUtils.isEmpty(this.getElementId())) {
			return this.getElementId();
		}
		return this.dynamicBitmap;
	}

	@Override
	public void refresh() {
		RelativeLayout parent = null;
		if (this.button != null) {
			parent = (RelativeLayout) this.button.getParent();
			parent.removeView(this.button);
			this.button = null;
		} else if (this.imageView != null) {
			parent = (RelativeLayout) this.imageView.getParent();
			parent.removeView(this.imageView);
			this.imageView.clearListeners();
			this.imageView = null;
		}
		if (!StringUtils.isEmpty(this.dynamicBitmap)) {
			this.bitmapSourceHolder = new DynamicProperty(this.dynamicBitmap);
		}
		if (parent != null) {
			attach(this.getContainer(), this.getPageContext(), parent);
		}
	}

	/**
	 * An empty source removes the holder, which turns the dynamic bitmap off. Otherwise an
	 * existing holder is reparsed in place rather than replaced.
	 */
	public void setDynamicBitmap(String src) {
		this.dynamicBitmap = src;
		if (!StringUtils.isEmpty(this.dynamicBitmap)) {
			if (this.bitmapSourceHolder == null) {
				this.bitmapSourceHolder = new DynamicProperty(src);
			} else {
				this.bitmapSourceHolder.parse(this.dynamicBitmap);
			}
		} else {
			this.bitmapSourceHolder = null;
		}
	}

	@Override
	public AbstractWidget copy() {
		return copyWidget();
	}

	/**
	 * Same rules as setDynamicBitmap, applied to the text source.
	 */
	public void setDynamicText(String src) {
		this.dynamicText = src;
		if (!StringUtils.isEmpty(this.dynamicText)) {
			if (this.dynamicTextSource == null) {
				this.dynamicTextSource = new DynamicProperty(src);
			} else {
				this.dynamicTextSource.parse(this.dynamicText);
			}
		} else {
			this.dynamicTextSource = null;
		}
	}

	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * The text field changes at once, while the view updates on the UI thread. A literal backslash
	 * followed by n becomes a real line break, so "On\nOff" typed in the setup shows as two lines.
	 * Image views do not show text.
	 */
	public void setText(final String text2) {
		this.text = text2;
		ThreadPool.executeOnUiThread(new TaskBase() {
			@Override
			public void execute() {
				if (button != null && text2 != null) {
					String newText = text2.replaceAll("\\\\n", "\n");
					button.setText(newText);
				} else if (imageView != null) {
					// Not valid for imageview
				}
			}
		});
	}

	/**
	 * A dynamic bitmap holder takes precedence, and its image is re-fetched. An empty source
	 * clears the image. Otherwise the file is decoded at the scaled widget size; a missing file
	 * leaves the current image in place.
	 */
	public void setBitmap(final String source) {
		this.bitmapSource = source;
		ThreadPool.executeOnUiThread(new TaskBase() {
			@Override
			public void execute() {
				if (bitmapSourceHolder != null && !bitmapSourceHolder.hasNoHost()) {
					loadBitmap();
				} else if (StringUtils.isEmpty(source)) {
					if (imageView != null) {
						imageView.setImageDrawable(null);
					} else if (button != null) {
						button.setCompoundDrawables(null, null, null, null);
					}
				} else {
					String rawBitmapFile = IRControlApplication.resolveFilePath(source);
					if (source == null) {
						rawBitmapFile = IRControlApplication.resolveFilePath(bitmapSource);
					}
					File bitmapFile = new File(rawBitmapFile);
					if (bitmapFile.exists()) {
						Bitmap bitmap = ImageCache.resizeBitmapFile(bitmapFile.getAbsolutePath(),
					    		scaleY(getWidth()), scaleX(getHeight()), true);

				    	if (imageView != null) {
				    		imageView.setImageBitmap(bitmap);
				    		imageView.refreshDrawableState();
			    		} else if (button != null) {
							BitmapDrawable bmp = new BitmapDrawable(IRControlApplication.getInstance().getResources(), bitmap);
							applyDrawable(bmp);
							button.refreshDrawableState();
			    		}
					}
				}
			}
		});
	}

	@Override
	public String[] getAttributeNames() {
		return new String [] {"click",
				"longclick",
				"timing",
				"onrefresh",
				"onstart",
				"ondown",
				"onup",
				"oncheck",
				"onchecked",
				"onunchecked",
				"onstatechange" };

	}

	@Override
	public WidgetProperty [] getAttributeSpecs() {
		List<WidgetProperty> list = new ArrayList<WidgetProperty>();
		list.addAll(Arrays.asList(super.getAttributeSpecs()));
		list.add(new WidgetProperty("text", PropertyType.String));
		list.add(new WidgetProperty("bitmap", PropertyType.Picture));
		list.add(new WidgetProperty("visible", PropertyType.Boolean));
		list.add(new WidgetProperty("enabled", PropertyType.Boolean));
		list.add(new WidgetProperty("bgcolor", PropertyType.Color));
		list.add(new WidgetProperty("color", PropertyType.Color));
		list.add(new WidgetProperty("rotate", PropertyType.Int));
		list.add(new WidgetProperty("x", PropertyType.Int));
		list.add(new WidgetProperty("y", PropertyType.Int));
		list.add(new WidgetProperty("width", PropertyType.Int));
		list.add(new WidgetProperty("height", PropertyType.Int));

		return list.toArray(new WidgetProperty [list.size()]);
	}

	public int getImageWidth() {
		return imageWidth;
	}

	@Override
	protected View createView() {
		if (this.button != null) {
			return this.button;
		} else {
			return this.imageView;
		}
	}

	public int getImagePadding() {
		return imagePadding;
	}

	public String getDynamicBitmap() {
		return this.dynamicBitmap;
	}

	public String getDynamicText() {
		return this.dynamicText;
	}

	public DynamicProperty getDynamicTextSource() {
		return this.dynamicTextSource;
	}

	public DynamicProperty getDynamicBitmapSource() {
		return this.bitmapSourceHolder;
	}

	public String getText() {
		return this.text;
	}

	public int getTextSize() {
		return this.textSize;
	}

	/**
	 * Clears the displayed image immediately on the calling thread and keeps bitmapSource
	 * unchanged.
	 */
	public void clearBitmap() {
		if (this.button != null) {
			this.button.setCompoundDrawables(null, null, null, null);
		} else if (this.imageView != null) {
			this.imageView.setImageResource(0);
		}
	}

	public String getBitmapPosition() {
		return this.bitmapPosition;
	}
	public String getBitmap() {
		return this.bitmapSource;
	}

	/**
	 * Builds a widget with the empty constructor and copies the configuration into it, so the copy
	 * has no view until it is attached.
	 */
	public ImageButtonWidget copyWidget() {

		ImageButtonWidget clone = new ImageButtonWidget();
		clone.copyFrom(this);
		return clone;
	}

	@Override
	public String getLabel() {
		return "click";
	}

	@Override
	public Point getSize() {
		if (this.button != null) {
			this.button.measure(0, 0);
			return new Point(this.button.getMeasuredWidth(), this.button.getMeasuredHeight());
		} else if (this.imageView != null) {
			this.imageView.measure(0, 0);
			return new Point(this.imageView.getMeasuredWidth(), this.imageView.getMeasuredHeight());
		}
		return super.getSize();
	}
}
