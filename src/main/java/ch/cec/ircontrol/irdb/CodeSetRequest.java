/*
 * Fetches the IR codes of one code set, through the alternative API client when the tower is
 * enabled and as a GET sent by the tower otherwise. The API client path parses the reply and
 * stores it through setConnection. getCodeSets then turns each object under the response's first
 * child into an IrCode, so fetch must run before it; an unset response gives an empty array.
 */
package ch.cec.ircontrol.irdb;

import android.content.Context;
import android.util.JsonReader;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.gateway.Operation;
import ch.cec.ircontrol.gateway2.ApiClient;
import ch.cec.ircontrol.gateway2.ControlTowerRequest;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CodeSetRequest extends BaseRequest {

   private JsonObjectHolder response;
   /**
    * Used both in the REST path and in the XML data of the API client request.
    */
   private String codeSetId;

   public CodeSetRequest(ControlTower tower, String codeSetId){
      super(tower);
      this.codeSetId = codeSetId;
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
   }

   @Override
   public Operation.HttpMethod getMethod(){
      return Operation.HttpMethod.GET;
   }

   @Override
   public String getPath(){
      // ControlTower.send replaces the <key> placeholder with the api key once logged in; the
      // query asks for the codes in hex format.
      return getBaseUrl()+"api/codesets/"+codeSetId+"?output=email&format=hex&apikey=<key>";
   }

   @Override
   public String getData(){
      return null;
   }

   @Override
   public Object getBody(){
      return null;
   }

   /**
    * One IrCode per object child, in response order; empty when no response has been set.
    */
   public IrCode[] getCodeSets(){
      List<IrCode> result = new ArrayList<IrCode>();
      if(this.response != null){
         JsonNode[] nodes = this.response.getChild(0).getChildren();
         for(JsonNode node:nodes){
            if(node instanceof JsonObjectNode){
               result.add(new IrCode((JsonObjectNode) node));
            }
         }
      }
      IrCode[] codes = new IrCode[result.size()];
      return result.toArray(codes);
   }

   public void fetch(){
      // The enabled flag picks the transport: the API client below, or the tower's REST path in
      // the else branch.
      if(getTower().getEnabled()){
         ApiClient apiClient = ApiClient.newInstance();

         // The server address comes from the controlTowerApiUrl setting, falling back to the
         // built-in default.
         apiClient.setServerUrl( IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).getString("controlTowerApiUrl", "https://irdb.remote-app.example/") );
         apiClient.setScriptName( "ControlTower" );
         apiClient.login( "YOUR_API_USER","YOUR_API_PASSWORD");
         ControlTowerRequest request = apiClient.newRequest();
         // the id goes into an XML payload, so markup characters are escaped
         String escapedId = codeSetId == null ? null
            : codeSetId.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
         request.addParam( "command","GetCodeSet" );
         request.addParam( "data","<data><id>"+ escapedId + "</id></data>" );

         // Runs the request synchronously before its response text is read and parsed as JSON.
         request.execute();
         String responseStr = request.getResponse();
         try{
            // A null response makes getBytes throw here; like a parse failure it is caught, logged
            // and stored as the error, and no new response is set.
            JsonReader reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(responseStr.getBytes())));
            JsonObjectHolder objectHolder = new JsonObjectHolder(reader);
            setConnection(objectHolder);
         }catch(Exception e){
            Log.logErrorWithCause("Error while processing Rest operation",LogCategory.GATEWAYCOMM,e);
            setError(e.getLocalizedMessage());
         }
      }else{
         // The tower sends the GET built by getPath and substitutes the api key into it.
         this.getTower().send(this);
      }
   }
}
