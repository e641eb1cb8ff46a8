/*
 * Plain data holder with no logic: an id, a descr string and a soloadmin flag.
 */
package app4259754.xqp;

public class Cat_buscvideo {

    int id;
    String descr;
    boolean soloadmin;
    
}
