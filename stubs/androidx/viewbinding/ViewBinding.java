// Stand-in for androidx.viewbinding (not served by any registry reached here): the type that the
// generated binding classes in com.renviro.app.databinding implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
