/*
 * GET request for the list of brands at api/brands. setConnection keeps the parsed response, and
 * getBrands reads the Name attribute of each object under its first child and returns the names
 * sorted ignoring case.
 */
package ch.cec.ircontrol.irdb;

import ch.cec.ircontrol.gateway.Operation;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BrandListRequest extends BaseRequest{

   /**
    * Null until setConnection runs; the readers return null or an empty result before that.
    */
   private JsonObjectHolder response;

   public BrandListRequest(ControlTower tower){
      super(tower);
   }

   @Override
   public String getValue(String name) {
      // Reads a top-level attribute of the response object; null when there is no response or it
      // holds no object.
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
      return getBaseUrl()+"api/brands";
   }

   @Override
   public String getData(){
      return null;
   }

   @Override
   public Object getBody(){
      return null;
   }

   public String[] getBrands(){
      List<String> result = new ArrayList<String>();
      if(this.response != null){
         // The list is read from under the holder's first child; children that are not objects are
         // skipped.
         JsonNode[] nodes = this.response.getChild(0).getChildren();
         for(JsonNode node:nodes){
            if(node instanceof JsonObjectNode){
               result.add(((JsonObjectNode) node).getAttribute("Name"));
            }
         }
      }
      String[] types = new String[result.size()];
      // Case-insensitive order, e.g. [b, A, C] becomes [A, b, C] instead of putting all capitals
      // first.
      Collections.sort(result, new Comparator(){

         public int compareIgnoreCase(String s1, String s2){
            return s1.compareToIgnoreCase(s2);
         }

         @Override
         public int compare(Object o, Object o1){
            return compareIgnoreCase((String)o, (String)o1);
         }
      });

      // With no response an empty array is returned.
      return result.toArray(types);
   }
}
