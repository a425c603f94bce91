/*
 * Opens a page layout file as a new TabControlpageActivity and reads itself from, and writes
 * itself back to, action XML. The constructor reads file, pageType, returns and parameter from
 * node attributes; toXml writes the last three back as attributes, and innerXml adds file as a
 * child element. copy and clone build a blank PageAction and let onEvent push all four fields into
 * it. run2 checks that the resolved file exists, starts the page activity, then finishes the
 * calling activity unless it is MainActivity or returns is "true".
 */
package ch.cec.ircontrol.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.MainActivity;
import ch.cec.ircontrol.TabControlpageActivity;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.util.XmlUtils;

import java.io.File;

import org.w3c.dom.Node;

/**
 * Action to switch to another page. 
 */
public class PageAction extends Action
{
	private String file;
	private String pageType;
	private String returns;
	private String parameter;
	
	public PageAction()
	{
		super("");
		// By default the calling activity is kept, because run2 finishes it only when returns is
		// not "true".
		setReturns(true); 
	}
	
	public PageAction(Node aConfigNode) 
	{
		super(aConfigNode);
		try
		{
			file = XmlUtils.getAttribute(aConfigNode, "file");
			pageType = XmlUtils.getOptionalAttribute(aConfigNode, "pageType");
			returns = XmlUtils.getOptionalAttribute(aConfigNode, "returns");
			parameter = XmlUtils.getOptionalAttribute(aConfigNode, "parameter");
		}
		catch (Exception aEx)
		{
			// A failed attribute read disables the action instead of throwing from the
			// constructor; fields read before the failure keep their values.
			setEnabled(false);
		}
	}

	@Override
	public void onEvent(Action aAction)
	{
		super.onEvent(aAction);
		if (aAction instanceof PageAction)
		{
			PageAction pageAction = (PageAction)aAction;
			// Copies this action's fields into the target, not the other way round; copy relies on
			// this direction.
			pageAction.file = file;
			pageAction.pageType = pageType;
			pageAction.returns = returns;
			pageAction.parameter = parameter;
		}
	}

	public void setReturns(boolean aReturns)
	{
		// False is stored as an empty string, so toXml omits the returns attribute and isReturns
		// reads false.
		returns = aReturns ? "true" : "";
	}
	
	@Override
	public Object clone()
	{
		return copy();
	}
	
	@Override
	public String toXml(String aIndent)
	{
		String cr = "";
		String sp = "";
		// An empty indent gives compact XML with no line breaks or tabs.
		if (aIndent.length() > 0) 
		{
			cr = "\n\r";
			sp = "\t";
		}			
		String lXmlString = aIndent + "<Action type=\"" + getTypeName() + "\"";

		if (getTrigger() != null && getTrigger().length() > 0) 
			lXmlString += " trigger=\"" + getTrigger() + "\"";
		// Only non-empty optional attributes are written; file goes into innerXml as a child
		// element instead.
		if (pageType != null && pageType.length() > 0)
			lXmlString += " pageType=\"" + pageType + "\"";
		if (returns != null && returns.length() > 0)
			lXmlString += " returns=\"" + returns + "\"";
		if (parameter != null && parameter.length() > 0)
			lXmlString += " parameter=\"" + parameter + "\"";
		
	    int delay = getDelay();
	    if (delay > 0)
    		lXmlString += " delay=\"" + delay + "\"";
	    
		lXmlString += ">" + cr;
		lXmlString += innerXml(aIndent + sp);
		lXmlString += aIndent + "</Action>" + cr;
		return lXmlString;
	}

	@Override
	public String innerXml(String aIndent)
	{
		String lXmlString = super.innerXml(aIndent);
		String cr = aIndent.length() > 0 ? "\n\r" : "";
		
		lXmlString += aIndent + "<file>" + file + "</file>" + cr;
		return lXmlString;
	}
	
	public void setParameter(String parameter)
	{
		this.parameter = parameter;
	}

	@Override
	public void run2()
	{
		Log.logDebug("Start Page " + file + " Type: " + pageType, LogCategory.ACTION);
		// The existence check uses the resolved path, but the page activity receives the
		// unresolved name under ControlFile.
		String resolvedFileName = PageController.resolveFile(file);
		File lFile = new File(resolvedFileName);
		if (!lFile.exists()) 
		{
			Log.logError("Page File does not exists", LogCategory.CONFIGURATION);
			// A missing file stops here, so no activity is started and the caller stays open.
			return;
		}
		
		Activity lCurrentActivity = IRControlApplication.getCurrentActivity();
		Bundle bundle=new Bundle();
		Intent controlActivity = new Intent(IRControlApplication.getInstance().getApplicationContext(), TabControlpageActivity.class);
		bundle.putSerializable("ControlFile", file);
		controlActivity.putExtras(bundle);
		controlActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		lCurrentActivity.startActivityForResult(controlActivity, 0);
		
		//bei mehr als einer Stufe nur Hauptseite belassen
		if (!(lCurrentActivity instanceof MainActivity) && !"true".equals(returns))
		{
			// Finishing a sub-page after starting the next one keeps the back stack at
			// MainActivity plus the current page; with returns set, back leads to the calling
			// page.
			lCurrentActivity.finish();
		}
	}

	public void setFile(String aFile)
	{
		file = aFile;
	}

	@Override
	public String getTypeName()
	{
		return "Page";
	}
	
	@Override
	public String getDisplayName()
	{
		return "Page Action";
	}
	
	@Override
	public boolean isSupported()
	{
		return false;
	}
	
	@Override
	public Action copy()
	{
		// The no-arg constructor sets returns to "true", but onEvent then overwrites it with this
		// action's value, so the copy matches the source.
		PageAction lUrlAction = new PageAction();
        onEvent(lUrlAction);
		return lUrlAction;
	}

	@Override
	public ActionEditor createEditor()
	{
		return createPageActionEditor();
	}
	
	@Override
	public EditableItem getEditItem()
	{
		return createPageActionEditor();
	}
	
	public String getParameter()
	{
		return parameter;
	}
	
	public boolean isReturns()
	{
		// Only the exact lowercase string counts; any other value, null or "" reads as false.
		return "true".equals(returns);
	}

	public String getFile()
	{
		return file;
	}

	public LayoutFileEditor createPageActionEditor()
	{
		return new LayoutFileEditor(this);
	}

}
