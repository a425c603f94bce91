/*
 * Single shared REST gateway for the IR database. getInstance creates the instance lazily. login
 * sends a LoginRequest and keeps the returned api key, send puts that key into each operation path
 * in place of <key>, and logout sends a LogoutRequest and drops the key.
 */
package ch.cec.ircontrol.irdb;

import android.content.Context;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.gateway.Operation;
import ch.cec.ircontrol.gateway.RestGateway;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.net.URL;

public class ControlTower extends RestGateway {

   /**
    * Created on the first getInstance call and reused after that.
    */
   private static ControlTower instance;

   /**
    * Key from the last successful login; null means logged out.
    */
   private String apiKey;

   // When set, code sets are fetched through the alternative API client
   private boolean enabled = false;
   private String baseUrl = "https://irdb.globalcache.com:8081/";

   private ControlTower(){
      super();
      // Content type used for requests sent through this gateway.
      setContentType("application/json");
   }

   public static ControlTower getInstance(){
      if(instance == null){
         instance = new ControlTower();
      }
      return instance;
   }

   @Override
   public void send(Operation op){
      try{
         String url = op.getPath();
         // Before login the <key> placeholder stays in the path unchanged.
         if(apiKey != null){
            url = url.replace("<key>",apiKey);
         }
         URL endpointURL = new URL(url);
         // Any failure, including a malformed URL, is logged and turned into an error on the
         // operation instead of being thrown.
         sendRequest(op,endpointURL,false);
      }catch(Exception e){
         Log.logErrorWithCause("Error while processing Control Tower Operation",LogCategory.GATEWAYCOMM,e);
         op.setError("Unkown Error");
      }
   }

   public boolean login(String user,String password){
      LoginRequest request = new LoginRequest(this,user,password);
      send(request);
      // True only when the request has no error and the response held an Account ApiKey; otherwise
      // the error is logged and false returned.
      if(request.getError() == null){
         apiKey = request.getApiKey();
         if(apiKey != null){
            return true;
         }
      }
      Log.logError("Error while Control Tower Login "+request.getError(),LogCategory.GATEWAYCOMM);
      return false;
   }

   public void setEnabled(boolean enabled){
      this.enabled = enabled;
   }

   public boolean getEnabled(){
      return this.enabled;
   }

   /**
    * The server address is the setting controlTowerUrl, with the database's address as default.
    */
   public String getBaseUrl(){
      return IRControlApplication.getInstance().getSharedPreferences("IRControlSettings", Context.MODE_PRIVATE).getString("controlTowerUrl", baseUrl);
   }

   public boolean isLoggedIn(){
      return this.apiKey != null;
   }

   public void logout(){
      send(new LogoutRequest(this));
      // Cleared whatever the logout result was, so isLoggedIn becomes false.
      this.apiKey = null;
   }
}
