/*
 * POST to api/account/logout with the api key in the query and no body; setConnection keeps the
 * response and sets the error by the same rule as LoginRequest.
 */
package ch.cec.ircontrol.irdb;

import ch.cec.ircontrol.gateway.Operation;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;

public class LogoutRequest extends BaseRequest{

   private JsonObjectHolder response;

   public LogoutRequest(ControlTower tower){
      super(tower);
   }

   @Override
   public String getValue(String name){
      if(response != null){
         JsonObjectNode jsonObjectNode = response.getObject();
         if(jsonObjectNode != null){
            return jsonObjectNode.getAttribute(name);
         }
      }
      return null;
   }

   @Override
   public void setConnection(JsonObjectHolder objectHolder){
      super.setConnection(objectHolder);
      this.response = objectHolder;
      // Error stays null only when Status is success; otherwise it is the message attribute or
      // Unknown.
      setError(("success".equals(getValue("Status")))?null:((getValue("message") != null)?getValue("message"):"Unknown"));
   }

   @Override
   public Operation.HttpMethod getMethod(){
      return Operation.HttpMethod.POST;
   }

   @Override
   public String getPath(){
      // ControlTower.send replaces <key>; when no key is held the placeholder is sent as it is.
      return getBaseUrl()+"api/account/logout?apikey=<key>";
   }

   @Override
   public String getData(){
      return null;
   }

   @Override
   public Object getBody(){
      return null;
   }
}
