/*
 * Plain data holder with no logic: an id plus field groups prefixed fotos, fcab, txt, tit1 and
 * tit2, where the last three groups have matching int and String members.
 */
package app4259754.xqp;

public class AndItem {

    int id;
    
    int[][] fotos_a; boolean fotos_zoom; String[] fotos_str_a; int fotos_pos, fotos_c, fotos_h;

    String fcab_url; int fcab_c, fcab_id, fcab_modif; boolean fcab_zoom;

    String txt; int txt_c, txt_b, txt_i, txt_u, txt_s, txt_h, txt_f; String txt_col;
    String tit1; int tit1_c, tit1_b, tit1_i, tit1_u, tit1_s, tit1_f; String tit1_col;
    String tit2; int tit2_c, tit2_b, tit2_i, tit2_u, tit2_s, tit2_f; String tit2_col;

}
