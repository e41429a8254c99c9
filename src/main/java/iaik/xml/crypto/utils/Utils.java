/*
 * Copies lists into new ArrayLists while checking that every element is non-null and an instance
 * of an allowed class, and builds random identifiers from digits and uppercase letters. The copy
 * methods form two pairs, one checking against a single Class and one against an array of Classes.
 * The lenient form of each pair returns a new empty list for null or empty input. The strict form
 * uses its two flags to decide whether such input throws. The copy is shallow, and a single
 * rejected element aborts the whole copy.
 */
package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

public abstract class Utils {
  
  public static List copyList(List list, Class type) throws ClassCastException { 
    if(list == null || list.isEmpty()) {
      return new ArrayList();
    }
    List newList = new ArrayList(list.size());
    // Each add through this iterator inserts before its cursor and advances past the new element,
    // so elements keep the source order.
    ListIterator it = newList.listIterator();
    for(ListIterator listIt = list.listIterator(); listIt.hasNext();) {
      Object o = listIt.next();
      // Null is rejected explicitly so the exception names the required type instead of failing
      // later.
      if(o == null || !type.isInstance(o)) {
        throw new ClassCastException(
          "List element must be of type " + type.getName());
      }
      it.add(o);
    }
    return newList;
  }
  
  
  /**
   * Strict variant: with nullAllowed false a null list throws NullPointerException, and with
   * emptyAllowed false an empty list throws IllegalArgumentException, both naming listName in the
   * message; otherwise it behaves like the lenient form.
   */
  public static List copyList(List list, 
                              Class type,
                              String listName,
                              boolean nullAllowed,
                              boolean emptyAllowed) {

    if(list == null) {
      if(!nullAllowed) {
        throw new NullPointerException("List '" + listName + "' must not be null.");
      }
      return new ArrayList();
    }
    if(list.isEmpty()) {
      if(!emptyAllowed) {
        throw new IllegalArgumentException("List '" + listName + "' must not be empty.");
      }
      return new ArrayList();
    }
    List newList = new ArrayList(list.size());
    ListIterator it = newList.listIterator();
    for(ListIterator listIt = list.listIterator(); listIt.hasNext();) {
      Object o = listIt.next();
      if(o == null || !type.isInstance(o)) {
        throw new ClassCastException(
          "List '" + listName + 
          "' may not contain elements of type '" + type.getName() + "'.");
      }
      it.add(o);
    }
    return newList;       
  }
  
  
  public static List copyList(List list, Class[] types) throws ClassCastException {
    if(list == null || list.isEmpty()) {
      return new ArrayList();
    }
    List newList = new ArrayList(list.size());
    ListIterator it = newList.listIterator();
    for(ListIterator listIt = list.listIterator(); listIt.hasNext();) {
      Object o = listIt.next();
      if(o == null) {
        throw new ClassCastException(
          "List element must not be null.");        
      }
      boolean ok = false;
      // ok is set in the update clause, so the loop stops right after the first class that
      // matches; with an empty types array ok stays false and the first element is rejected.
      for(int i=0; i<types.length && !ok; ok = types[i++].isInstance(o));
      if(!ok) {
        throw new ClassCastException(
          "List element must not be of type " + o.getClass().getName());
      }
      it.add(o);      
    }
    return newList;
  }
  
  
  public static List copyList(List list, 
                              Class[] types, 
                              String listName, 
                              boolean nullAllowed, 
                              boolean emptyAllowed) 
    throws ClassCastException {
    if(list == null) {
      if(!nullAllowed) {
        throw new NullPointerException("List '" + listName + "' must not be null.");
      }
      return new ArrayList();
    }
    if(list.isEmpty()) {
      if(!emptyAllowed) {
        throw new IllegalArgumentException("List '" + listName + "' must not be empty.");
      }
      return new ArrayList();
    }
    List newList = new ArrayList(list.size());
    ListIterator it = newList.listIterator();
    for(ListIterator listIt = list.listIterator(); listIt.hasNext();) {
      Object o = listIt.next();
      if(o == null) {
        throw new ClassCastException(
          "List element must not be null.");        
      }
      boolean ok = false;
      for(int i=0; i<types.length && !ok; ok = types[i++].isInstance(o));
      if(!ok) {
        throw new ClassCastException(
          "List element must not be of type " + o.getClass().getName());
      }
      it.add(o);      
    }
    return newList;
    
  }
  
  
  /**
   * Each of the len characters is drawn independently from the 36 digits and uppercase letters, so
   * len 4 gives a string such as "A7Q0"; len 0 or a negative len gives an empty string.
   */
  public static String randomId(int len) {    
    char chars[] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    Random rnd = new Random();
    String id = "";
    for(int i=0; i<len; i++) {
      id += chars[rnd.nextInt(chars.length)];
    }
    return id;
  }

}
