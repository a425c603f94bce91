/*
 * Value object for one device model, read from a JSON object's ID, Brand, Type, Name and Notes
 * attributes; only the id and the name have getters.
 */
package ch.cec.ircontrol.irdb;

import ch.cec.ircontrol.harmony.json.JsonObjectNode;

public class DeviceModel {

   private String id;
   private String brand;
   private String type;
   private String name;
   private String notes;

   public DeviceModel(JsonObjectNode node){
      this.id = node.getAttribute("ID");
      this.brand = node.getAttribute("Brand");
      this.type = node.getAttribute("Type");
      this.name = node.getAttribute("Name");
      this.notes = node.getAttribute("Notes");
   }

   public String getName(){
      return name;
   }

   public String getId(){
      return id;
   }
}
