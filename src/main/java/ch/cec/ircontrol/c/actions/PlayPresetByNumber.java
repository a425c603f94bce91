/*
 * Plays the preset at a zero-based position taken from the no parameter, found by browsing the
 * radio tree for the child whose key is presets.
 */
package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.ValueResponse;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.log.Item;

public class PlayPresetByNumber extends Action {
	
	public PlayPresetByNumber(BluesoundSystem imp, BluesoundAction params) {
		super(imp,params);
	}

	@Override
	public void execute() {
        String no = getParams().getParameterValue("no");
        if(StringUtils.isNumeric(no)){
        	Item root;
        	root = getController().browseRadio();
        	
        	for(Item cur: root.getChildren()){
     			// Only the child whose key attribute is presets is searched; other children of the
     			// radio root are skipped.
     			if("presets".equals(cur.getAttribute("key"))){
     				cur.getType();
     
     				Item[] foundItems = cur.getChildren();
     				
     				// The index must be below the preset count: with 3 presets, no=2 picks the
     				// last one and no=3 plays nothing.
     				if(foundItems.length>Integer.parseInt(no)){
     					Item theSelected = foundItems[Integer.parseInt(no)];
     					String url = theSelected.getAttribute("URL");
     			        String presetId = theSelected.getAttribute("preset_id");
     			        
     			        // The Play command carries both the preset's id and its URL, taken from
     			        // the chosen item's attributes.
     			        ValueResponse cmd2 = new ValueResponse("Play");
     			        cmd2.putParam("preset_id", presetId);
     			        cmd2.putParam("url", url);
     			        
     			        getTargetDevice().accept(cmd2);

     					// Stops after the first presets node that has the requested position.
     					return;
     				}
     			}	   			       				
     		}
        }

	}

	
	

}
