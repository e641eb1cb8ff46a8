package app4259754.xqp;

/**
 * Plain record of one section; depago and es_subscrip are false unless they are set.
 */
public class Seccion {

    int id;
    boolean depago;
    String cod_gbilling;
    boolean es_subscrip;

}
