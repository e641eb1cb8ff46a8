/*
 * Declares the two View-taking handlers that an implementing class must provide.
 */
package app4259754.xqp;

import android.view.View;

public interface Activity_ext {

    void abrir_secc (View v);
    void onClick (View v);

}
