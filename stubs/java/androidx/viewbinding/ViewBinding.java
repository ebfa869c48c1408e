// Stand-in for androidx.databinding:viewbinding, which permissionx names and no registry here
// serves: its one interface, as permissionx calls it.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
