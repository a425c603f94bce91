/*
 * Shows a two-pane media browser for one gateway, configured by its system and service attributes.
 * attach looks up the gateway and loads a root item on a ThreadPool thread: browseRadio for
 * "TuneIn", a new UpnpRootItem for "UPnP". It then builds, on the UI thread, a left column of
 * toggle buttons for the root's NodeItem children and a scrollable list to their right. Checking a
 * toggle loads that node's children into the list, and tapping a row plays audio, opens a node or
 * sends a Play command. The shared field selected tracks the last tapped row, and a click listener
 * set on the main activity walks back up from it.
 */
package ch.cec.ircontrol.widget;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.cec.ircontrol.ControlHost;
import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.ImageFetch;
import ch.cec.ircontrol.commands.ValueResponse;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.log.AudioItem;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Item;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.NodeItem;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.log.RadioMenu;
import ch.cec.ircontrol.log.TextItem;
import ch.cec.ircontrol.log.UpnpEntryItem;
import ch.cec.ircontrol.log.UpnpRootItem;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.upnp.UpnpItem;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Node;

public class MediaBrowserWidget extends AbstractWidget {

	/**
	 * Found by system name in attach and used for icon fetches and Play commands; null until
	 * attach has run.
	 */
	private ch.cec.ircontrol.bluesound.BluesoundSystem device;

	/**
	 * Built at the end of attach; the main activity holds it only while setBrowseListener(true) is
	 * in effect.
	 */
	private View.OnClickListener clickListener;
	/**
	 * Last row tapped in the list; set to null whenever a toggle loads a new top-level list, and
	 * parent navigation starts from it.
	 */
	private ch.cec.ircontrol.log.Item selected;
	/**
	 * Layout given to attach; resolve only uses it to supply the Context for the new row views.
	 */
	private RelativeLayout container3;
	private ScrollView scrollView;
	/**
	 * Created by buildBrowseButtons, so showItems works only after the root buttons exist; every
	 * row is added here.
	 */
	private RelativeLayout listLayout;
	/**
	 * Both values are read from optional XML attributes and stay null when absent; with a null
	 * service, attach loads nothing.
	 */
	private String system;
	private String service;
	
	private ArrayList<BrowseItemView> items = new ArrayList<BrowseItemView>();

	/**
	 * Default Constructor
	 */
	public MediaBrowserWidget() {
	}
	
	public MediaBrowserWidget(AbstractWidget parent, Node node) {
		super(parent, node);
		if(XmlUtils.hasAttribute(node, "system", String.class))
			system = XmlUtils.getAttribute(node, "system");
		if(XmlUtils.hasAttribute(node, "service", String.class))
			service = XmlUtils.getAttribute(node, "service");
	}
	
	/**
	 * Left-column button for one top-level node. Null on/off texts stop the toggle from replacing
	 * the title given through setText.
	 */
	private class ToggleBrowseButton extends ToggleButton {

		private Bitmap icon;
		private Item browsable;

		public ToggleBrowseButton(Context context) {
			super(context);
			setTextOn(null);
			setTextOff(null);
			setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
			setTransformationMethod(null);
			setBackgroundResource(R.drawable.togglebutton);
			// Horizontal sizes go through scaleY and vertical ones through scaleX throughout this
			// widget; buildBrowseButtons widens this padding to 80 when an icon will be drawn.
			setPadding(scaleY(20), 0, 0, 0);
			setTextSize(COMPLEX_UNIT_PX, scaleSize(16));
		}

		/**
		 * getType runs on a pool thread, and only afterwards are the children read and shown on
		 * the UI thread. Clearing selected and the parent listener marks the list as a fresh top
		 * level.
		 */
		public void resolve() {
			ThreadPool.execute(new TaskBase() {

				@Override
				public void execute() {
					browsable.getType();
					ThreadPool.executeOnUiThread(new TaskBase() {
						@Override
						public void execute() {
							selected = null;
							setBrowseListener(false);
							showItems(browsable.getChildren(), container3);
						}
					});
				}
			}, "Resolve Browsable Object");
		}		
		
		/**
		 * The icon is fetched through the gateway on a pool thread and assigned there;
		 * requestLayout is then posted to the UI thread so onDraw picks it up. Without an image
		 * URL nothing is fetched and icon stays null.
		 */
		public void setBrowsable(final Item browsable) {
			this.browsable = browsable;
			ThreadPool.execute(new TaskBase() {
				
				@Override
				public void execute() {
					String imageUrl = ToggleBrowseButton.this.browsable.getImageUrl();
					if(imageUrl != null) {
						final ImageFetch cmd = new ImageFetch(imageUrl);
						device.getWorkingGateway().accept(cmd);
						icon = cmd.getBitmap();
						ThreadPool.executeOnUiThread(new TaskBase() {
							
							@Override
							public void execute() {
								requestLayout();
							}
						});
					}
				}
			}, "Load UPnP Icon");
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if(icon != null) {
				final Paint paint = new Paint();
				// Scales the bitmap to 80 px high; offsets are divided by the factor so it lands
				// at 10,10 on screen. Example: height 160 gives factor 0.5, drawn at 20,20 scaled,
				// which is 10,10 unscaled.
				float scaleFactor = 80.0f / icon.getHeight();
				canvas.scale(scaleFactor, scaleFactor);
				canvas.drawBitmap(icon, 10/scaleFactor, 10/scaleFactor, paint);
			}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A checked button swallows touches, so it can't be unchecked by tapping; it is
			// unchecked only when another button becomes checked.
			if(isChecked())
				return true;
			return super.onTouchEvent(event);
		}

	}
	
	/**
	 * One row of the right-hand list. Its layout depends on the item subtype: AudioItem, TextItem,
	 * NodeItem or UpnpEntryItem. Any other type gets only the background and the optional icon.
	 */
	private class BrowseItemView extends RelativeLayout {

		private Item browsable;
		private ImageView iconView;

		public BrowseItemView(Context context, final Item browsable) {
			super(context);
			this.browsable = browsable;
			
			// background reflecting the pressed state
			setBackgroundResource(R.drawable.togglebutton);	
			
			// display Image if set
			if(browsable.getImageUrl() != null && browsable.getImageUrl().length() > 0) {
				final LayoutParams frame = new LayoutParams(scaleY(96), scaleX(96));
				frame.setMargins(scaleY(3), scaleX(2), scaleY(2), 0);
				iconView = new ImageView(getContext());
				iconView.setPadding(0, 0, 0, 0);
				iconView.setLayoutParams(frame);
				ThreadPool.execute(new TaskBase() {
					@Override
					public void execute() throws UnsupportedEncodingException {
						final ImageFetch cmd = new ImageFetch(BrowseItemView.this.browsable.getImageUrl());
						final Bitmap bitmap = ImageCache.loadBitmap("/" + URLEncoder.encode(cmd.getPath(), "UTF-8"));
						if(bitmap != null) {
							// display image from cache
							ThreadPool.executeOnUiThread(new TaskBase() {
								@Override
								public void execute() {
									iconView.setImageBitmap(bitmap);
								}
							});
						} else {
							// fetch image and display and store into cache
							device.getWorkingGateway().accept(cmd);
							ThreadPool.executeOnUiThread(new TaskBase() {
								@Override
								public void execute() {
									// A failed fetch sets a null bitmap; only a non-null one is
									// written to the cache.
									iconView.setImageBitmap(cmd.getBitmap());
									if(cmd.getBitmap() != null)
										try {
											ImageCache.storeBitmap("/" + URLEncoder.encode(cmd.getPath(), "UTF-8"), cmd.getBitmap());
										} catch (UnsupportedEncodingException e) {								
										}
								}
							});							
						}
					}					
				}, "Load Image");
				addView(iconView);
			}
			
			if(browsable instanceof AudioItem) {
				final AudioItem audio = (AudioItem) browsable;
				// add text to browse item list
				final LayoutParams title = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// A left margin of 110 clears the 96-wide icon and its margins. The subtitle sits
				// at 40, below the title at 6.
				title.setMargins(scaleY(110), scaleX(6), 0, 0);
				TextView label = new TextView(getContext());
				label.setText(audio.getText());
				label.setLayoutParams(title);
				label.setTextSize(COMPLEX_UNIT_PX, scaleSize(18));
				label.setTextColor(parseColor("black"));
				addView(label);
				final LayoutParams subtext = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				subtext.setMargins(scaleY(110), scaleX(40), 0, 0);
				label = new TextView(getContext());
				label.setText(audio.getSubtext());
				label.setLayoutParams(subtext);
				label.setTextSize(COMPLEX_UNIT_PX, scaleSize(16));
				label.setTextColor(parseColor("black"));
				addView(label);	
			} else if(browsable instanceof TextItem) {
				final TextItem text = (TextItem) browsable;
				RelativeLayout.LayoutParams iconFrame = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				iconFrame.setMargins(scaleY(2), scaleX(2), scaleY(2), scaleX(2));
				final RelativeLayout iconOutline = new RelativeLayout(getContext());
				iconOutline.setPadding(0, 0, 0, 0);
				iconOutline.setLayoutParams(iconFrame);
				iconOutline.setBackgroundColor(parseColor("#2080FF"));
				addView(iconOutline);
				// add title text inside the colored frame
				final LayoutParams centerLabel = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				int left; int top;
				// The title moves right past the icon only when an image URL is present.
				if(browsable.getImageUrl() != null && browsable.getImageUrl().length() > 0) {					
					left = scaleY(106);
					top = scaleX(20);
				} else {
					left = scaleY(13);
					top = scaleX(30);					
				}
				centerLabel.setMargins(left, top, 0, 0);
				final TextView centerText = new TextView(getContext());				
				centerText.setText(text.getTitle());
				centerText.setLayoutParams(centerLabel);
				centerText.setTextSize(COMPLEX_UNIT_PX, scaleSize(18));
				centerText.setTextColor(parseColor("black"));
				iconOutline.addView(centerText);
			} else if(browsable instanceof NodeItem) {
				// add text to browse item list
				final LayoutParams title = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				int left, top;
				if(browsable.getImageUrl() != null && browsable.getImageUrl().length() > 0) {
					left = scaleY(110);
					top = scaleX(20); 
				} else {
					left = scaleY(13);
					top = scaleX(20);
				}
				title.setMargins(left, top, 0, 0);
				final TextView label = new TextView(getContext());				
				label.setText(browsable.getTitle());
				label.setLayoutParams(title);
				label.setTextSize(COMPLEX_UNIT_PX, scaleSize(16));
				label.setTextColor(parseColor("black"));
				addView(label);	
			} else if(browsable instanceof UpnpEntryItem) {
				final UpnpEntryItem x = (UpnpEntryItem) browsable;
				// add text to browse item list (2 lines)
				final LayoutParams title = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				title.setMargins(scaleY(110), scaleX(6), 0, 0);
				TextView label = new TextView(getContext());
				label.setText(x.getTitle());
				label.setLayoutParams(title);
				label.setTextSize(COMPLEX_UNIT_PX, scaleSize(18));
				label.setTextColor(parseColor("black"));
				addView(label);
				final LayoutParams subtext = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				subtext.setMargins(scaleY(110), scaleX(40), 0, 0);
				label = new TextView(getContext());
				label.setText(x.getSubtitle());
				label.setLayoutParams(subtext);
				label.setTextSize(COMPLEX_UNIT_PX, scaleSize(18));
				label.setTextColor(parseColor("black"));
				addView(label);
			}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Any ACTION_UP counts as a tap wherever the finger lifts. Other actions, such as move
			// or cancel, only clear the pressed state.
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				setPressed(true);
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				// Recorded before acting, so the parent listener is enabled only for items that
				// have a parent.
				selected = browsable;
				// enable parent navigation only if the item has a parent
				setBrowseListener(selected.getParent() != null);
				setPressed(false);
				if(browsable instanceof AudioItem) {
					listLayout.playSoundEffect(SoundEffectConstants.CLICK);
					final AudioItem item = (AudioItem) browsable;
					item.playStream();
				} else if(browsable instanceof NodeItem) {
					listLayout.playSoundEffect(SoundEffectConstants.CLICK);
					ThreadPool.execute(new TaskBase() {
						@Override
						public void execute() {
							BrowseItemView.this.browsable.getType();
							ThreadPool.executeOnUiThread(new TaskBase() {
								@Override
								public void execute() {
									showItems(BrowseItemView.this.browsable.getChildren(), listLayout);
								}
							});
						}
					}, "Load TuneIn List");
				} else if(browsable instanceof UpnpEntryItem) {
					// Sends a "Play" command carrying the entry's resource URL, with playnow "-1"
					// and where "last" passed as given. Unlike the other branches, it plays no
					// click sound.
					final UpnpItem entryItem = ((UpnpEntryItem) browsable).getItem();
					ThreadPool.execute(new TaskBase() {
						@Override
						public void execute() {
							ValueResponse cmd = new ValueResponse("Play");
							cmd.putParam("playnow", "-1");
							cmd.putParam("where", "last");
							cmd.putParam("url", entryItem.getResource().getUrl());
							device.getWorkingGateway().accept(cmd);
						}
					}, "Start UPnP Stream");
				}
			} else {
				setPressed(false);
			}
			return true;
		}
	}

	/**
	 * Only NodeItem children get buttons. Each is 102 high and stacked 100 apart, so neighbours
	 * overlap by 2: the third starts at 200 and ends at 302. The scroll view starts at 298,
	 * overlapping the 300-wide buttons by 2.
	 */
	private void buildBrowseButtons(final RelativeLayout layout, Item item) {
		Item[] items = item.getChildren();
		final ArrayList<ToggleButton> toggleButtons = new ArrayList<ToggleButton>();
		int idx = 0;
		for(Item browsable : items) {
			if(browsable instanceof NodeItem) {
				final RelativeLayout.LayoutParams main = new RelativeLayout.LayoutParams(scaleY(300), scaleX(102));
				main.setMargins(0, scaleX(100)*idx, 0, 0);
				final String title = browsable.getTitle();
				final String imageUrl = browsable.getImageUrl();
				final ToggleBrowseButton toggle = new ToggleBrowseButton(layout.getContext());
				toggle.setBrowsable(browsable);
				toggle.setText(title);
				toggle.setTextColor(parseColor("black"));
				toggle.setLayoutParams(main);
				if(imageUrl != null)
					toggle.setPadding(scaleY(80), 0, 0, 0);
				toggleButtons.add(toggle);
				layout.addView(toggle);
				// resolve the checked button
				toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked) {
							buttonView.bringToFront();
							toggle.resolve();
							for(ToggleButton toggleButton : toggleButtons) {
								// uncheck all other buttons
								if(!toggleButton.equals(buttonView)) {
									if(toggleButton.isChecked()) {
										toggleButton.setChecked(false);
									}
								}
							}
						}
					}	
				});
				idx++;
			}
		}
		final RelativeLayout.LayoutParams windowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		windowParams.setMargins(scaleY(298), 0, 0, 0);
		scrollView = new ScrollView(layout.getContext());
		scrollView.setLayoutParams(windowParams);
		scrollView.setPadding(0, 0, 0, 0);
		layout.addView(scrollView);
		// list and scroll content
		final RelativeLayout.LayoutParams list = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		list.setMargins(0, 0, 0, 0);
		listLayout = new RelativeLayout(scrollView.getContext());
		listLayout.setLayoutParams(list);
		scrollView.addView(listLayout);
	}

	/**
	 * The layout argument only supplies the Context; rows always go into listLayout, spaced 100
	 * apart and 102 high, and the scroll resets to the top.
	 */
	private void showItems(Item[] items, RelativeLayout layout) {
		listLayout.removeAllViews(); // clear
		this.items.clear();
		int idx = 0;
		for(Item browsable : items) {
			final RelativeLayout.LayoutParams main = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scaleX(102));
			main.setMargins(0, scaleX(100)*idx, 0, 0);
			BrowseItemView item = new BrowseItemView(layout.getContext(), browsable);
			item.setLayoutParams(main);
			item.setPadding(0, 0, 0, 0);
			listLayout.addView(item);
			idx++;
		}
		// scroll to top
		scrollView.setScrollY(0);
	}

	/**
	 * A null listener removes parent navigation from the current main activity.
	 */
	private void setBrowseListener(boolean enabled) {
		ControlHost activity = IRControlApplication.getCurrentMainActivity();			
		activity.setClickListener(enabled ? clickListener : null);
	}

	@Override
	public void attach(DisplayScaler scaler, ProgressTask task, final RelativeLayout layout) {
		super.attach(scaler, task, layout);
		// getting container
		container3 = layout;
		// The cast throws ClassCastException if the named gateway is not a BluesoundSystem.
		device = (BluesoundSystem) ControlRegistry.getInstance().findGateway(system);
		
		// Only "TuneIn" and "UPnP" are handled; any other service leaves the widget empty.
		if("TuneIn".equals(service)) {

			ThreadPool.execute(new TaskBase() {			
				@Override
				public void execute() {
					final Item item = device.browseRadio();
					if(item != null) {
						ThreadPool.executeOnUiThread(new TaskBase() {
							@Override
							public void execute() {
								buildBrowseButtons(layout, item);
						}
						});
					}
				}
			}, "Load TuneIn Browser main");

		} 
		
		if("UPnP".equals(service)) {
			
			ThreadPool.execute(new TaskBase() {			
				@Override
				public void execute() {
					final Item item = new UpnpRootItem(device, null);
					if(item != null) {
						ThreadPool.executeOnUiThread(new TaskBase() {
							@Override
							public void execute() {
								// Errors while building the UPnP buttons are logged under
								// GATEWAYCOMM instead of being thrown on the UI thread.
								try {
									buildBrowseButtons(layout, item);
								} catch(Exception e) {
									Log.logErrorWithCause("Error while load UPnP Browser", LogCategory.GATEWAYCOMM, e);
								}
							}
						});
					}
				}
			}, "Load UPnP Browser main");
			
		}
		
		// click listener navigating to the parent item
		clickListener = new DebouncedClickListener() {			
			// Shows the children of selected's parent and moves selected up one level. The
			// listener stays active only when the new selected's parent is a RadioMenu; otherwise
			// it is removed.
			@Override
			public void onSingleClick(View v) {
				if(selected.getParent() != null) {
					showItems(selected.getParent().getChildren(), listLayout);
					selected = selected.getParent();
					if(!(selected.getParent() instanceof RadioMenu))
						return;
				}
				setBrowseListener(false);
			}
		};
	}


	/**
	 * Copies only the configuration into a fresh widget; views and loaded items are rebuilt by
	 * attach. clone and copy both return this.
	 */
	public MediaBrowserWidget copy17() {
		MediaBrowserWidget widget = new MediaBrowserWidget();
		widget.copyFrom(this);
		return widget;
	}

	@Override
	public void copyFrom(AbstractWidget widget) {
		super.copyFrom(widget);
		if(widget instanceof MediaBrowserWidget) {
			final MediaBrowserWidget source = (MediaBrowserWidget) widget;
			this.system = source.system;
			this.service = source.service;
		}
	}

	@Override
	public String resolveText(String indent) {
		// Lines end in "\n\r".
		String xml = indent + "<BrowserViewer>\n\r";
		xml += toXml(indent + "\t");
		xml += serializeActions(indent + "\t");
		xml += serializeEvents(indent + "\t");
		xml += indent + "</BrowserViewer>\n\r";
		return xml;
	}

	@Override
	public String toXml(String indent) {
		// A null system or service is written as the text "null" by string concatenation.
		String xml = super.toXml(indent);
		xml += indent + "<system>" + system + "</system>\n\r";
		xml += indent + "<service>" + service + "</service>\n\r";
		return xml;
	}

	@Override
	public void refresh() {
	}
	
	@Override
	public Object clone() {
		return copy17();
	}

	@Override
	public AbstractWidget copy() {
		return copy17();
	}


}
