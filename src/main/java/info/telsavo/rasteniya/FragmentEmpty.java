package info.telsavo.rasteniya;

import android.support.v4.app.Fragment;

/**
 * Blank fragment that empties a pane with nothing to show.
 */
public class FragmentEmpty extends Fragment {
}
