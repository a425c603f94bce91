/*
 * Calls a public method by name through reflection and returns its result only when it fits the
 * requested type.
 */
package ch.cec.ircontrol.util;

import java.lang.reflect.Method;

public class Reflection {

  public static <T> T invokeMethod(Object object, String methodName, Class[] parameterTypes, Object[] parameterValues, Class<T> returnType){
    try {
      Method method = object.getClass().getMethod(methodName, parameterTypes);
      method.setAccessible(true);
      Object result = method.invoke(object, parameterValues);
      // A null result or a type mismatch yields null.
      if(returnType.isAssignableFrom(result.getClass())) {
        return (T) result;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

}
