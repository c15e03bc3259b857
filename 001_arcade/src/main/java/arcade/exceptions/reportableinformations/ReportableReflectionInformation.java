/*
 * Wraps one or more objects as a report entry whose short form is a fixed description and whose
 * full form lists each object's public field values, read by reflection.
 */
package arcade.exceptions.reportableinformations;

import arcade.exceptions.ReportableException;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * Use this class, if it should be possible to print the fields of an object out (e.g. preferences).
 */
public class ReportableReflectionInformation extends ReportableException.ReportableInformation {
  
  private List<Object> objects;
                                         
  private String shortDescription;
  
  public ReportableReflectionInformation(String name, String shortDescription, Object... objects) {
    super(name);
    this.shortDescription = shortDescription;
    // Arrays.asList gives a fixed-size list backed by the varargs array; passing no objects yields
    // an empty list and an empty full report.
    this.objects = Arrays.asList(objects);
  }
  
  @Override
  public String toString() {
    return shortDescription;
  }
  
  
  @Override
  public String getFullInformation() {
    String result = "";
    for (Object o : objects) {
      Class<? extends Object> clazz = o.getClass();
      result = result + clazz.getSimpleName() + ":\n\n";
      // getFields returns only public fields, inherited ones included; a null entry in objects
      // already fails at getClass above.
      for (Field field : clazz.getFields()) {
        try {
          result = result + field.getName() + ": " + field.get(o) + "\n";
        } catch (IllegalArgumentException | IllegalAccessException e) {
          throw new RuntimeException(e);
        }
      }
      result = result + ("\n----------- end " + clazz.getSimpleName() + "\n\n");
    }
    return result;
  }

}
