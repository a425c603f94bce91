/*
 * Widget that plays a video stream fetched over HTTP inside a grey-backed RelativeLayout. The
 * constructor reads videourl and enabled from the widget XML. attach creates the layout and a
 * VideoSurface, and it calls fireStart when a URL is set and the widget is enabled. fireStart
 * opens the connection on a background thread and wraps it in a new VideoStream. On the UI thread
 * it then hands that stream to the surface and closes the stream it replaced. Refresh events,
 * attribute changes and setEnabled reuse this start path, and dispose closes the stream and
 * detaches the surface.
 */
package ch.cec.ircontrol.widget;

import android.graphics.Color;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventListener;
import ch.cec.ircontrol.event.EventHandler.Attribute;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.ValueTask;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.video.VideoStream;
import ch.cec.ircontrol.video.VideoSurface;

public class VideoWidget extends AbstractWidget
	implements EventListener
{
	/**
	 * The widget's own enabled flag; isEnabled reads this field, not the base class state.
	 */
	private boolean enabled = true;

	private String videoUrl;

	private VideoSurface videoView;

	private RelativeLayout layout;
	/**
	 * Written by the loader thread in fireStart, read on the UI thread and in dispose.
	 */
	private VideoStream videoStream;

	public VideoWidget()
	{
	}

	public VideoWidget(AbstractWidget parent, Node xml)
	{
		super(parent, xml);
		if (XmlUtils.hasValue(xml, "videourl", String.class))
		{
			this.videoUrl = XmlUtils.getAttribute(xml, "videourl");
		}

		if (XmlUtils.hasValue(xml, "enabled", String.class))
		{
			// Only the exact text "true" enables the widget; any other value disables it.
			this.enabled = "true".equals(XmlUtils.getAttribute(xml, "enabled"));
		}
	}

	/**
	 * Wraps the nested XML in a VideoView element, adding style and id only when they are
	 * non-empty.
	 */
	public String resolveText(String indent) {
		String result = indent + "<VideoView";
		if ((getStyle() != null) && (getStyle().length() > 0))
		result = result + " style=\"" + getStyle() + "\"";
		if ((getElementId() != null) && (getElementId().length() > 0))
		result = result + " id=\"" + getElementId() + "\"";
		result = result + ">\n\r";
		result = result + toXml(indent + "\t");
		result = result + serializeActions(indent + "\t");
		result = result + serializeEvents(indent + "\t");
		result = result + indent + "</VideoView>\n\r";
		return result;
	}

	/**
	 * Releases the stream first, then stops the surface and removes it from its parent. Both
	 * fields are nulled so later calls see a detached widget. Any exception here is swallowed.
	 */
	public synchronized void dispose()
	{
		super.dispose();
		try
		{
			if (this.videoStream != null)
			{
				this.videoStream.close();
				this.videoStream = null;
			}
			if (this.videoView != null)
			{
				this.videoView.stop();
				RelativeLayout parent = (RelativeLayout)this.videoView.getParent();
				if (parent != null)
				{
					parent.removeView(this.videoView);
				}
				this.videoView = null;
			}
		}
		catch (Exception e)
		{
		}
	}

	public void onEvent(Event event) {
		super.onEvent(event);
		try {
			// Only the "Refresh-30" event restarts the stream, and only while the surface is
			// playing; the restart is posted to the UI thread.
			if ("Refresh-30".equals(event.getProperty()))
				if ((this.videoView != null) && (this.videoView.isPlaying()))
				{
					ThreadPool.executeOnUiThread(new TaskBase() {
						public void execute() {
							VideoWidget.this.fireStart();
						}
					});
				}
		}
		catch (Exception e)
		{
			Log.logError("Error while process Event " + e.toString(), LogCategory.EVENT);
		}
	}

	protected void applyAttribute(final Attribute attribute) {
		// The change runs on the UI thread. Each branch acts only when the new value differs from
		// the current state, and an update is requested only then.
		ThreadPool.executeOnUiThread(new ValueTask<Attribute>(attribute) {
			public void execute() {
				boolean refresh = false;
				Attribute attribute = getValue();
				if ("visible".equals(attribute.getId()))
				{
					// Only the exact text "true" counts as shown; anything else, including null,
					// hides the widget.
					if (("true".equals(attribute.getValue())) && (!VideoWidget.this.isVisible()))
					{
						VideoWidget.this.setVisible(true);
						refresh = true;
					}
					else if ((!"true".equals(attribute.getValue())) && (VideoWidget.this.isVisible()))
					{
						VideoWidget.this.setVisible(false);
						refresh = true;
					}
				}
				if ("enabled".equals(attribute.getId()))
				{
					// setEnabled may also start or stop playback, not only record the flag.
					if (("true".equals(attribute.getValue())) && (!VideoWidget.this.isEnabled()))
					{
						VideoWidget.this.setEnabled(true);
						refresh = true;
					}
					else if ((!"true".equals(attribute.getValue())) && (VideoWidget.this.isEnabled()))
					{
						VideoWidget.this.setEnabled(false);
						refresh = true;
					}
				}
				else if ("videourl".equals(attribute.getId()))
				{
					// A null or unchanged URL is ignored; setVideoUrl only stores a new one.
					if ((attribute.getValue() != null) && (!attribute.getValue().equals(VideoWidget.this.videoUrl)))
					{
						VideoWidget.this.setVideoUrl(attribute.getValue());
						refresh = true;
					}
				}
				else if ("rotate".equals(attribute.getId()))
				{
					// rotation is accepted but not applied
				}
				if (refresh)
					VideoWidget.this.requestUpdate();
			}
		});
	}

	public void copyFrom(AbstractWidget source) {
		super.copyFrom(source);
		// Only the URL is copied here; the stream and surface belong to each instance and are
		// created at attach.
		if ((source instanceof VideoWidget))
		{
			VideoWidget src = (VideoWidget)source;
			this.videoUrl = src.videoUrl;
		}
	}

	public void attach(DisplayScaler container, ProgressTask task, RelativeLayout parent)
	{
		super.attach(container, task, parent);
		this.layout = new RelativeLayout(parent.getContext());
		applyLayout(this.layout);
		// Grey is the default background when no background color is configured.
		if (StringUtils.isEmpty(getBgColor()))
			this.layout.setBackgroundColor(Color.parseColor("#c0c0c0"));
		parent.addView(this.layout);
		// No surface is created for a cancelled task, which also skips the setup below.
		if (!task.isCancelled())
			this.videoView = new VideoSurface(this.layout.getContext())
			{
				public void onReload()
				{
					// When the surface asks to reload, a fresh stream is opened.
					VideoWidget.this.fireStart();
				}
			};
		if (!layoutSuppressed && this.videoView != null)
		{
			this.videoView.init(parent.getContext());
			// Width is scaled with scaleY and height with scaleX, the pairing these widgets use
			// for their bounds.
			this.videoView.surfaceChanged(null, 0, scaleY(getWidth()), scaleX(getHeight()));
			this.layout.addView(this.videoView);
			// Streaming starts at attach only with a URL and while the widget is enabled.
			if ((this.videoUrl != null) && (!layoutSuppressed) && (isEnabled()))
			{
				fireStart();
			}
		}
	}

	public String toXml(String indent)
	{
		String result = super.toXml(indent);
		if (this.videoUrl != null)
			result = result + indent + "<videourl>" + StringUtils.escape(this.videoUrl) + "</videourl>\n\r";
		// enabled is always written; videourl is written only when set, and then escaped.
		result = result + indent + "<enabled>" + (this.enabled ? "true" : "false") + "</enabled>" + "\n\r";
		return result;
	}

	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if (this.videoView != null)
			this.videoView.setVisibility(visible ? 0 : 4);
	}

	public Object clone()
	{
		return copyWidget();
	}

	public String getName()
	{
		return "Video";
	}

	public void setVideoUrl(String url) {
		this.videoUrl = url;
	}

	public void setEnabled(boolean enabled)
	{
		// Enabling a disabled widget resumes the surface when a stream exists, and otherwise opens
		// one. Every other call, including enabling an already enabled widget, stops the surface.
		if ((enabled) && (!isEnabled()))
		{
			if ((this.videoStream != null) && (this.videoView != null))
			{
				this.videoView.start();
			}
			else {
				fireStart();
			}
		} else if (this.videoView != null)
			this.videoView.stop();
		// Stored only after the checks above, which compare against the previous state through
		// isEnabled.
		this.enabled = enabled;
		super.setEnabled(enabled);
	}

	public String getTag()
	{
		return this.videoUrl;
	}

	public void refresh()
	{
		// Does nothing before attach, since no layout exists yet.
		if (this.layout != null)
			applyLayout(this.layout);
	}

	public AbstractWidget copy()
	{
		return copyWidget();
	}

	public String[] getAttributeNames() {
		return new String[] { "onstart" };
	}

	/**
	 * Adds to the base properties those that applyAttribute reacts to.
	 */
	public WidgetProperty[] getAttributeSpecs() {
		ArrayList specs = new ArrayList();
		specs.addAll(Arrays.asList(super.getAttributeSpecs()));
		specs.add(new WidgetProperty("visible", WidgetProperty.PropertyType.Boolean));
		specs.add(new WidgetProperty("enabled", WidgetProperty.PropertyType.Boolean));
		specs.add(new WidgetProperty("videourl", WidgetProperty.PropertyType.String));
		return (WidgetProperty[])specs.toArray(new WidgetProperty[specs.size()]);
	}

	public String getVideoUrl() {
		return this.videoUrl;
	}

	public VideoWidget copyWidget() {
		VideoWidget result = new VideoWidget();
		result.copyFrom(this);
		return result;
	}

	protected void fireStart()
	{
		// Base start handling runs on the caller's thread; the network work goes to the pool under
		// the name "Video Loader".
		super.fireStart();
		ThreadPool.execute(new TaskBase()
		{
			public void execute() {
				try {
					URL url = new URL(VideoWidget.this.videoUrl);
					Log.logDebug("Video Stream HTTP " + VideoWidget.this.videoUrl, LogCategory.NETWORK);
					URLConnection urlConnection = url.openConnection();
					// A read that stalls for more than five seconds fails with an exception, which
					// the catch below handles.
					urlConnection.setReadTimeout(5000);
					// Reading the headers makes the connection send its request before the body
					// stream is taken.
					urlConnection.getHeaderFields();
					InputStream input = urlConnection.getInputStream();
					urlConnection.getHeaderFields();
					// The old stream is kept so that it is closed only after the surface has
					// switched to the new one.
					final VideoStream previous = VideoWidget.this.videoStream;
					VideoWidget.this.videoStream = new VideoStream(input);

					ThreadPool.executeOnUiThread(new TaskBase()
					{
						public void execute()
						{
							// If the surface was disposed while loading, the new stream is only
							// kept in the field.
							if (VideoWidget.this.videoView != null)
							{
								VideoWidget.this.videoView.setSource(VideoWidget.this.videoStream);
								VideoWidget.this.videoView.setDisplayMode(4);
								VideoWidget.this.videoView.setAutoStart(false);
							}
							if (previous != null)
							{
								try
								{
									previous.close();
								}
								catch (Exception e)
								{
								}
							}
						}
					});
				} catch (Exception e) {
					// A bad URL or a failed connection is only logged, and the current stream
					// stays in place.
					Log.logErrorWithCause("Error while initialize video stream " + VideoWidget.this.videoUrl, LogCategory.UI, e);
				}
			}
		}
		, "Video Loader");
	}

	public boolean isEnabled()
	{
		return this.enabled;
	}
}
