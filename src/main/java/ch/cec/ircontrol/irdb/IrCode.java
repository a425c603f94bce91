/*
 * One IR function with its codes, read from a JSON object's attributes or built from a function
 * name and a hex code.
 */
package ch.cec.ircontrol.irdb;

import ch.cec.ircontrol.harmony.json.JsonObjectNode;

public class IrCode {

   private String function;
   private String code1;
   private String code2;
   private String hexCode1;
   private String hexCode2;

   public IrCode(JsonObjectNode node){
      function = node.getAttribute("Function");
      code1 = node.getAttribute("Code1");
      code2 = node.getAttribute("Code2");
      hexCode1 = node.getAttribute("HexCode1");
      hexCode2 = node.getAttribute("HexCode2");
   }

   /**
    * Leaves code1, code2 and hexCode2 null, so getCode1 returns null for codes made this way.
    */
   public IrCode(String function, String hexCode1){
      this.function = function;
      this.hexCode1 = hexCode1;

   }

   public String getFunction(){
      return function;
   }

   public String getCode1(){
      return code1;
   }

   public String getHexCode1(){
      return hexCode1;
   }
}
