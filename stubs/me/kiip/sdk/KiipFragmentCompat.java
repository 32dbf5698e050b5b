// Stand-in for Kiip's me.kiip.sdk.KiipFragmentCompat: the headless fragment that shows rewards;
// there are none to show here.
package me.kiip.sdk;

import android.support.v4.app.Fragment;

public class KiipFragmentCompat extends Fragment {
    public void showPoptart(Poptart poptart) {
    }
}
