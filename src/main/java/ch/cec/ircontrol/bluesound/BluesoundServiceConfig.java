/*
 * Reads one service entry from an XML node: a URL-decoded URL, an input type and a text value. A
 * failure is logged rather than thrown and leaves the fields it did not reach as null.
 */
package ch.cec.ircontrol.bluesound;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;

import java.net.URLDecoder;

import org.w3c.dom.Node;

public class BluesoundServiceConfig {
    
    private String url, inputType, text;

    public BluesoundServiceConfig(Node node){
        try {                          
            // Decodes the URL as UTF-8, so "a%20b" becomes "a b"; if this step throws, inputType
            // and text are never read.
            url=URLDecoder.decode(XmlUtils.getValue(node, "URL"), "UTF-8");            
            inputType=XmlUtils.getValue(node, "inputType");
            text=XmlUtils.getValue(node, "text");            
        }
        catch(Exception ex) {
            Log.logErrorWithCause("Error while read Blouesound Service", LogCategory.GATEWAYCOMM, ex);
        }
        
    }

    public String getUrl() {
        return url;
    }

    public String getInputType() {
        return inputType;
    }
    
}
