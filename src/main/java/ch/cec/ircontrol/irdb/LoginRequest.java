/*
 * POST to api/account/login with the email and password as a JSON body. When the response arrives,
 * setConnection keeps it and marks the request failed unless Status is success. getApiKey then
 * reads ApiKey from the nested Account object, which ControlTower.login stores.
 */
package ch.cec.ircontrol.irdb;

import ch.cec.ircontrol.gateway.Operation;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.util.JsonObject;

public class LoginRequest extends BaseRequest {

   private String email;
   private String password;

   private JsonObjectHolder response;

   public LoginRequest(ControlTower tower, String email, String password){
      super(tower);
      this.email = email;
      this.password = password;
   }

   @Override
   public String getValue(String name) {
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
      // Error is null only when Status equals success; otherwise it is the message attribute or,
      // when that is missing, Unknown.
      setError(("success".equals(getValue("Status")))?null:((getValue("message") != null)?getValue("message"):"Unknown"));
   }

   @Override
   public Operation.HttpMethod getMethod(){
      return Operation.HttpMethod.POST;
   }

   @Override
   public String getPath(){
      return getBaseUrl()+"api/account/login";
   }

   @Override
   public String getData(){
      // JSON body with the two fields Email and Password.
      JsonObject jsonObject = new JsonObject();
      jsonObject.putString("Email",email);
      jsonObject.putString("Password",password);
      return jsonObject.toJson();
   }

   @Override
   public Object getBody(){
      return null;
   }

   /**
    * Null when there is no response, no object or no Account object.
    */
   public String getApiKey(){
      if(response != null){
         JsonObjectNode jsonObjectNode = response.getObject();
         if(jsonObjectNode != null){
            JsonObjectNode accountInfo = jsonObjectNode.getObjectByName("Account");
            if(accountInfo != null){
               return accountInfo.getAttribute("ApiKey");
            }
         }
      }
      return null;
   }
}
