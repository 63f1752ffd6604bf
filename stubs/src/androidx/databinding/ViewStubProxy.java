// Stand-in for the androidx.databinding runtime, which no registry here serves: wraps a ViewStub
// of a binding layout and keeps the view it inflates to.
package androidx.databinding;

import android.view.View;
import android.view.ViewStub;

public class ViewStubProxy {
    private ViewStub mViewStub;
    private View mRoot;

    public ViewStubProxy(ViewStub viewStub) {
        mViewStub = viewStub;
        // Unlike the library, no binding is made for the inflated view, so only the root is kept.
        mViewStub.setOnInflateListener((stub, inflated) -> {
            mRoot = inflated;
            mViewStub = null;
        });
    }

    /** The inflated view, or null before the stub is inflated. */
    public View getRoot() {
        return mRoot;
    }

    /** The stub, or null once it has been inflated (it is then out of the view tree). */
    public ViewStub getViewStub() {
        return mViewStub;
    }
}
