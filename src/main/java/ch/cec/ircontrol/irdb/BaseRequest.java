/*
 * Shared base for the database requests: holds the ControlTower that sends them, exposes its base
 * URL for building paths, escapes values for use as URL path segments and turns a server Message
 * attribute into the error text. Subclasses supply the method, the path and the parsing.
 */
package ch.cec.ircontrol.irdb;

import ch.cec.ircontrol.gateway.Operation;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.util.StringUtils;

public abstract class BaseRequest extends Operation {

   /**
    * Set once in the constructor; supplies the base URL and sends the request.
    */
   private ControlTower tower;

   public BaseRequest(ControlTower controlTower){
      this.tower = controlTower;
   }

   protected String encodeSegment(String segment){
      if(segment == null){
         return "";
      }
      // Each reserved character becomes a letter token, and % is replaced before spaces become
      // %20, so the inserted %20 is not rewritten. Example: A&B C/D becomes AxampxB%20CxfslxD.
      segment = segment.replace("&", "xampx");
      segment = segment.replace("/", "xfslx");
      segment = segment.replace(">", "xgtx");
      segment = segment.replace("<", "xltx");
      segment = segment.replace(":", "xcolx");
      segment = segment.replace("?", "xquex");
      segment = segment.replace("%", "xmodx");
      segment = segment.replace("+", "xaddx");
      segment = segment.replace(" ", "%20");
      return segment;
   }

   @Override
   public String getError(){
      // A non-empty Message attribute in the parsed response wins over the error stored by
      // Operation; otherwise the stored error is returned.
      if(getConnection() != null){
         JsonObjectNode error = getConnection().getObject();
         if(error != null){
            if(!StringUtils.isEmpty(error.getAttribute("Message"))){
               return error.getAttribute("Message");
            }
         }
      }
      return super.getError();
   }

   protected String getBaseUrl(){
      return tower.getBaseUrl();
   }

   public ControlTower getTower(){
      return tower;
   }
}
