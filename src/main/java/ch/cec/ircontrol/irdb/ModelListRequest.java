/*
 * GET request for the models of one brand and device type. The path is built from both escaped
 * values, and getModels turns each object under the response's first child into a DeviceModel.
 */
package ch.cec.ircontrol.irdb;

import ch.cec.ircontrol.gateway.Operation;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;

import java.util.ArrayList;
import java.util.List;

public class ModelListRequest extends BaseRequest {

   private JsonObjectHolder response;
   /**
    * Brand and type are kept raw and are escaped only when the path is built.
    */
   private String brand;
   private String type;

   public ModelListRequest(ControlTower tower, String brand, String type){
      super(tower);
      this.brand = brand;
      this.type = type;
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
      // Example: brand A/B and type TV give api/brands/AxfslxB/types/TV/models/ after the base
      // URL; a null value leaves an empty segment.
      return getBaseUrl()+"api/brands/"+encodeSegment(brand)+"/types/"+encodeSegment(type)+"/models/";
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
    * Empty array when no response has been set; otherwise the models are in response order.
    */
   public DeviceModel[] getModels(){
      List<DeviceModel> result = new ArrayList<DeviceModel>();
      if(this.response != null){
         JsonNode[] nodes = this.response.getChild(0).getChildren();
         for(JsonNode node:nodes){
            if(node instanceof JsonObjectNode){
               result.add(new DeviceModel((JsonObjectNode) node));
            }
         }
      }
      DeviceModel[] models = new DeviceModel[result.size()];
      return result.toArray(models);
   }
}
