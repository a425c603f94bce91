/*
 * GET request for the device types of one brand at api/brands/<brand>/types. getTypes returns the
 * Type attribute of each object under the response's first child, in response order and not sorted
 * like the brand list.
 */
package ch.cec.ircontrol.irdb;

import ch.cec.ircontrol.gateway.Operation;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;

import java.util.ArrayList;
import java.util.List;

public class TypeListRequest extends BaseRequest{

   private JsonObjectHolder response;
   private String brand;

   public TypeListRequest(ControlTower tower, String brand){
      super(tower);
      this.brand = brand;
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
      // The brand is escaped with encodeSegment, e.g. A B becomes A%20B, and null gives an empty
      // segment, api/brands//types.
      return getBaseUrl()+"api/brands/"+encodeSegment(brand)+"/types";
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
    * Empty when no response has been set.
    */
   public String[] getTypes(){
      List<String> result = new ArrayList<String>();
      if(this.response != null){
         JsonNode[] nodes = this.response.getChild(0).getChildren();
         for(JsonNode node:nodes){
            if(node instanceof JsonObjectNode){
               result.add(((JsonObjectNode) node).getAttribute("Type"));
            }
         }
      }
      String[] types = new String[result.size()];
      return result.toArray(types);
   }
}
