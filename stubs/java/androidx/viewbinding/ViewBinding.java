// Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: only the member
// the generated bindings in databinding/ use.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
